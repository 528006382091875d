// Stand-in for Minecraft's DefaultSkinHelper (class_1068): every player gets the one default skin.
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    private static final class_2960 DEFAULT_SKIN = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    public static class_8685 method_62620() {
        return class_8685.method_74884(new class_12079.class_10726(DEFAULT_SKIN, DEFAULT_SKIN), null, null, class_7920.field_41123);
    }

    public static class_8685 method_4648(UUID uuid) {
        // The uuid is ignored; Minecraft picks a default skin from it.
        return method_62620();
    }
}
