/*
 * Draws a fixed 160 by 32 panel with the title line above the description line. It holds one
 * visibility state until DISPLAY_MILLIS have passed and then switches to the other. method_61989
 * recomputes the state from the elapsed time it is given, and method_61988 reports it.
 */
package px86.friendmod.client;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

/**
 * Shows a friend's name over a message preview for about five seconds.
 */
public final class FriendNotificationToast implements class_368 {
    private static final long DISPLAY_MILLIS = 5_000L;

    private final class_2561 title;
    private final class_2561 description;
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    public FriendNotificationToast(class_2561 title, class_2561 description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public class_368.class_369 method_61988() {
        return visibility;
    }

    @Override
    public void method_61989(class_374 manager, long time) {
        // Example: at time 4999 the state stays field_2210, and from 5000 on it is field_2209.
        visibility = time >= DISPLAY_MILLIS ? class_368.class_369.field_2209 : class_368.class_369.field_2210;
    }

    @Override
    public void method_1986(class_332 context, class_327 textRenderer, long startTime) {
        context.method_25294(0, 0, 160, 32, 0xE0202830);
        context.method_27535(textRenderer, title, 8, 7, 0xFFFFD966);
        context.method_27535(textRenderer, description, 8, 18, 0xFFFFFFFF);
    }
}
