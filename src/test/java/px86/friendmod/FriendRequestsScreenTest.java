/*
 * Drives the requests screen as a player on the mod's client, while other players act through
 * their own BackendClient, then checks the result on both sides.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.Harness.click;
import static px86.friendmod.Harness.field;
import static px86.friendmod.Harness.peer;
import static px86.friendmod.Harness.player;
import static px86.friendmod.Harness.texts;
import static px86.friendmod.Harness.tickUntil;
import static px86.friendmod.Harness.type;
import static px86.friendmod.Harness.waitForText;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_442;

import px86.friendmod.Harness.Peer;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendRequestsScreen;

class FriendRequestsScreenTest {
    @Test
    void acceptingMakesFriendsAndDecliningDoesNot() {
        class_310 client = player("Bea");
        Peer cal = peer("Cal");
        Peer dee = peer("Dee");
        // Two incoming requests give the Friends button its unread mark and make the social screen
        // show Requests (2).
        cal.backend().sendFriendRequest(cal.auth(), "Bea").join();
        dee.backend().sendFriendRequest(dee.auth(), "Bea").join();

        click(client, "* Friends");
        click(client, "Requests (2)");
        tickUntil(client, () -> texts(client).containsAll(java.util.List.of("Cal", "Dee")));
        // Clicks the first Accept button; the wait below confirms that it belonged to Cal's row.
        click(client, "Accept");
        tickUntil(client, () -> !texts(client).contains("Cal"));
        assertTrue(texts(client).contains("You are now friends with Cal."));
        // With Cal's row gone, the only Decline button left is Dee's.
        click(client, "Decline");
        waitForText(client, "No friend requests.");

        click(client, "Back");
        assertInstanceOf(FriendModSocialScreen.class, client.field_1755);
        waitForText(client, "Requests (0)");
        waitForText(client, "Cal [offline]");
        // Only the accepted sender appears as a friend, and the backend lists agree on both sides.
        assertFalse(texts(client).contains("Dee [offline]"));
        assertEquals("Bea", cal.backend().getFriends(cal.auth()).join().get(0).playerName());
        assertTrue(dee.backend().getFriends(dee.auth()).join().isEmpty());
    }

    @Test
    void askingByNameNeedsANameOfAnotherKnownPlayer() {
        class_310 client = player("Eli");
        Peer fox = peer("Fox");
        client.method_1507(new FriendRequestsScreen(new class_442()));
        waitForText(client, "No friend requests.");

        // The empty field is rejected on the client, so the message shows without waiting.
        click(client, "Send Request");
        assertTrue(texts(client).contains("Type a player name first."));
        type(client, "Nobody");
        click(client, "Send Request");
        // An unknown name is refused with 404 and one's own name with 400, both shown through
        // formatError.
        waitForText(client, "Failed to send request: Error 404");
        field(client).method_1852("");
        type(client, "Eli");
        click(client, "Send Request");
        waitForText(client, "Failed to send request: Error 400");

        field(client).method_1852("");
        // Lowercase "fox" still reaches Fox, and the status line keeps the name as it was typed.
        type(client, "fox");
        click(client, "Send Request");
        waitForText(client, "Friend request sent to fox.");
        assertEquals("", field(client).method_1882());
        assertEquals("Eli", fox.backend().getFriendRequests(fox.auth()).join().get(0).fromPlayerName());
    }
}
