// Stand-in for Fabric API's ScreenEvents: AFTER_INIT, and each screen's after-tick event, which starts anew
// at each init of that screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, scaledWidth, scaledHeight);
        }
    });
    private static final Map<class_437, Event<AfterTick>> AFTER_TICK = new WeakHashMap<>();

    public static synchronized Event<AfterTick> afterTick(class_437 screen) {
        return AFTER_TICK.computeIfAbsent(screen, ignored -> new Event<>(listeners -> tickedScreen -> {
            for (AfterTick listener : listeners) {
                listener.afterTick(tickedScreen);
            }
        }));
    }

    public static synchronized void clearScreenEvents(class_437 screen) {
        AFTER_TICK.remove(screen);
    }

    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterTick {
        void afterTick(class_437 screen);
    }
}
