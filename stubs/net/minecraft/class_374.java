// Stand-in for Minecraft's ToastManager (class_374): prints a toast, drawn through its own draw, when it is
// shown, and keeps it until its visibility turns to HIDE.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class class_374 {
    private final List<Shown> toasts = new ArrayList<>();

    /**
     * All toasts show at once here; ToastManager queues those without room.
     */
    public void method_1999(class_368 toast) {
        long now = class_156.method_658();
        toasts.add(new Shown(toast, now));
        class_332 context = new class_332();
        toast.method_1986(context, new class_327(), now);
        System.out.println("[toast] " + context.texts.stream().map(class_332.DrawnText::text).collect(Collectors.joining(" | ")));
    }

    void tick() {
        long now = class_156.method_658();
        toasts.removeIf(shown -> {
            shown.toast().method_61989(this, now - shown.startTime());
            return shown.toast().method_61988() == class_368.class_369.field_2209;
        });
    }

    public List<class_368> visibleToasts() {
        return toasts.stream().map(Shown::toast).toList();
    }

    private record Shown(class_368 toast, long startTime) {
    }
}
