// Stand-in for Minecraft's MinecraftClient (class_310): session, screen, toasts, window focus, task queue and
// the client's world state, with no game behind them. Members that only the console client and tests call
// have plain names.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 implements Executor {
    public class_638 field_1687;
    public class_437 field_1755;
    public class_636 field_1761;
    private final class_320 session;
    private final int width;
    private final int height;
    private final class_1060 textureManager = new class_1060();
    private final class_374 toastManager = new class_374();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private volatile boolean windowFocused = true;
    private volatile class_1132 server;
    private volatile class_642 currentServerEntry;
    private volatile class_634 networkHandler;

    // The thread that creates the client is its client thread.
    public class_310(class_320 session, int width, int height) {
        this.session = session;
        this.width = width;
        this.height = height;
    }

    // With no screen and no world, the title screen is shown.
    public void method_1507(class_437 screen) {
        // Null with a world loaded leaves no screen here, even for a dead player, for whom the
        // game's client opens its death screen.
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public boolean method_1542() {
        return server != null;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public boolean method_1569() {
        return windowFocused;
    }

    public class_1132 method_1576() {
        return server;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // Leaves the world and shows the title screen.
    public void method_73360(class_2561 reason) {
        field_1687 = null;
        field_1761 = null;
        server = null;
        currentServerEntry = null;
        networkHandler = null;
        method_1507(new class_442());
    }

    // One client tick: queued tasks, the screen's tick and its after-tick listeners, END_CLIENT_TICK, toasts.
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25393();
            ScreenEvents.afterTick(screen).invoker().afterTick(screen);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        toastManager.tick();
    }

    // Draws the current screen into a recording draw context.
    public class_332 render() {
        class_332 context = new class_332();
        if (field_1755 != null) {
            field_1755.method_25394(context, -1, -1, 0.0F);
        }
        return context;
    }

    // A single-player world loads on an integrated server, and the screen closes.
    public void openSingleplayerWorld() {
        field_1687 = new class_638();
        field_1761 = new class_636();
        server = new class_1132();
        currentServerEntry = null;
        networkHandler = null;
        method_1507(null);
    }

    void connect(class_642 serverEntry, class_634 handler) {
        field_1687 = new class_638();
        field_1761 = new class_636();
        server = null;
        currentServerEntry = serverEntry;
        networkHandler = handler;
        method_1507(null);
    }

    public void setWindowFocused(boolean focused) {
        windowFocused = focused;
    }
}
