// Stand-in for Minecraft's Toast interface (class_368).
package net.minecraft;

public interface class_368 {
    class_369 method_61988();

    // time: milliseconds since the toast was shown.
    void method_61989(class_374 manager, long time);

    void method_1986(class_332 context, class_327 textRenderer, long startTime);

    enum class_369 {
        field_2210,
        field_2209
    }
}
