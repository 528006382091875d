// Stand-in for Minecraft's TextureManager (class_1060): keeps the registered textures by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    public void method_4615(class_2960 id) {
        // Nothing is closed here; Minecraft closes the texture it removes.
        textures.remove(id);
    }
}
