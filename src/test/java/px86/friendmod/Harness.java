/*
 * The static block runs once, on first use of Harness: it starts the backend, points the mod at
 * it, sets a temporary game directory and loads the mod. Tests then create players and peers. Each
 * wait on the screen goes through tickUntil, which ticks and renders until a condition holds or 15
 * seconds pass. Text and widget lookups read what a fresh render draws.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_442;

import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.standin.BackendStandIn;
import px86.friendmod.standin.ConsoleClient;

/**
 * Starts the backend stand-in on a free port and the mod as the console client loads it; one game
 * per test JVM. The player on the mod's client is driven through its screens; the other players
 * talk to the backend through their own BackendClient.
 */
final class Harness {
    static final String BACKEND_URL;

    static {
        try {
            BACKEND_URL = "http://127.0.0.1:" + BackendStandIn.start(0).port();
            // Must come before the mod loads, since FriendModServices reads the property once when
            // its class initializes.
            System.setProperty("friendmod.backendUrl", BACKEND_URL);
            FabricLoader.setGameDir(Files.createTempDirectory("friendmod-test"));
            ConsoleClient.loadMod();
        } catch (Exception exception) {
            // Wrapping fails the class's initialization, so every test that touches Harness errors
            // out.
            throw new ExceptionInInitializerError(exception);
        }
    }

    private Harness() {
    }

    // The mod's player, signed in and at the title screen.
    static class_310 player(String name) {
        // nameUUIDFromBytes gives a name the same profile id on every run.
        class_310 client = new class_310(new class_320(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))), 640, 360);
        client.method_1507(new class_442());
        // Signing in here makes the player known to the backend before peers send requests to that
        // name.
        FriendModServices.socialManager().ensureAuthenticated(client).join();
        return client;
    }

    static Peer peer(String name) {
        Peer peer = new Peer(name, new class_310(new class_320(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))), 640, 360), new BackendClient(BACKEND_URL));
        peer.auth();
        return peer;
    }

    static void befriend(class_310 player, Peer peer) {
        String requestId = peer.backend().sendFriendRequest(peer.auth(), player.method_1548().method_1676()).join().requestId();
        // Accepts through the mod's own SocialManager, so the player's side runs the code under
        // test.
        FriendModServices.socialManager().respondToFriendRequest(player, requestId, true).join();
    }

    static class_332 frame(class_310 client) {
        client.tick();
        return client.render();
    }

    static void tickUntil(class_310 client, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000L;
        // The condition is checked before the first frame, so a state that is already reached
        // costs no tick.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out; the screen shows " + texts(client));
            }
            frame(client);
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    static List<String> texts(class_310 client) {
        return client.render().texts.stream().map(class_332.DrawnText::text).toList();
    }

    static void waitForText(class_310 client, String text) {
        tickUntil(client, () -> texts(client).contains(text));
    }

    // Waits for a widget with this label, unread mark aside, or else a drawn text, and clicks it.
    static void click(class_310 client, String label) {
        tickUntil(client, () -> clickable(client, label) != null);
        int[] point = clickable(client, label);
        client.field_1755.method_25402(new class_11909(point[0] + 1, point[1] + 1, 0), false);
    }

    private static int[] clickable(class_310 client, String label) {
        for (class_339 widget : client.field_1755.children()) {
            // Widgets are searched before drawn texts, so a button wins over a text with the same
            // words.
            if (widget.method_25369().getString().replaceFirst("^\\* ", "").equals(label)) {
                return new int[] {widget.getX(), widget.getY()};
            }
        }
        // Falls back to where a matching text was drawn, and click presses one pixel inside that
        // point, as it does for a widget.
        return client.render().texts.stream()
            .filter(text -> text.text().equals(label))
            .map(text -> new int[] {text.x(), text.y()})
            .findFirst()
            .orElse(null);
    }

    static class_342 field(class_310 client) {
        // Returns the first class_342 on the current screen; orElseThrow fails the test when there
        // is none.
        return (class_342) client.field_1755.children().stream().filter(widget -> widget instanceof class_342).findFirst().orElseThrow();
    }

    static void type(class_310 client, String text) {
        class_342 field = field(client);
        // The field is clicked first, then charTyped sends the text to the current screen one
        // character at a time.
        client.field_1755.method_25402(new class_11909(field.getX() + 1, field.getY() + 1, 0), false);
        for (char character : text.toCharArray()) {
            client.field_1755.charTyped(character);
        }
    }

    record Peer(String name, class_310 client, BackendClient backend) {
        BackendClient.AuthenticatedSession auth() {
            return backend.ensureAuthenticated(client).join();
        }
    }
}
