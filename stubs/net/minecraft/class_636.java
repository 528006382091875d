// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636).
package net.minecraft;

public class class_636 {
    public class_1934 method_2920() {
        return class_1934.field_9215;
    }
}
