/*
 * Presses the title screen's Friends button and checks that the friends screen opens. With nothing
 * answering on the backend port, that screen should soon show a failed refresh.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;

import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.standin.ConsoleClient;

class FriendModClientTest {
    @Test
    void titleScreenFriendsButtonOpensTheFriendsScreen() throws Exception {
        // No backend listens on this port.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes before the client starts, leaving a port that was free and now
            // refuses connections; the property is set before FriendModServices loads.
            System.setProperty("friendmod.backendUrl", "http://127.0.0.1:" + socket.getLocalPort());
        }
        class_310 client = ConsoleClient.start("Ann");

        class_339 friendsButton = client.field_1755.children().stream()
            .filter(widget -> widget.method_25369().getString().equals("Friends"))
            .findFirst()
            .orElseThrow();
        // Clicks one pixel inside the button's corner so the press lands on it.
        client.field_1755.method_25402(new class_11909(friendsButton.getX() + 1, friendsButton.getY() + 1, 0), false);

        assertInstanceOf(FriendModSocialScreen.class, client.field_1755);
        long deadline = System.currentTimeMillis() + 10_000L;
        boolean failed = false;
        // The refresh fails asynchronously, so the test ticks and renders until the error text
        // appears or 10 seconds pass.
        while (!failed && System.currentTimeMillis() < deadline) {
            client.tick();
            failed = client.render().texts.stream().map(class_332.DrawnText::text).anyMatch(text -> text.startsWith("Failed to refresh friends list"));
            Thread.sleep(5);
        }
        assertTrue(failed, "the friends screen shows that the refresh failed");
    }
}
