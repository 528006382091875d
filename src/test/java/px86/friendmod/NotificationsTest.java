/*
 * Checks, with a peer account made by Harness, that messages already waiting when the client first
 * polls raise no toast and no unread flag, that a later message shows a toast naming the sender
 * and its text and sets the unread flag, that the toast goes after more than four seconds, and
 * that in do-not-disturb mode a new message is flagged unread but shows no toast.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.Harness.befriend;
import static px86.friendmod.Harness.peer;
import static px86.friendmod.Harness.player;
import static px86.friendmod.Harness.tickUntil;
import static px86.friendmod.Harness.waitForText;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import px86.friendmod.Harness.Peer;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

class NotificationsTest {
    @Test
    void onlyNewMessagesShowToastsAndDoNotDisturbKeepsThemQuiet() {
        class_310 client = player("Oda");
        SocialManager socialManager = FriendModServices.socialManager();
        Peer pia = peer("Pia");
        befriend(client, pia);
        // Sent before the client's first poll, so that poll must treat it as history.
        pia.backend().sendChatMessage(pia.auth(), "Oda", "sent before the game started").join();
        Peer quin = peer("Quin");
        quin.backend().sendFriendRequest(quin.auth(), "Oda").join();

        // The first poll lights the Friends button for the pending request, and only records the
        // messages already there.
        waitForText(client, "* Friends");
        // Half a second more of ticks gives any wrong toast time to appear before the list is
        // checked.
        long settled = System.currentTimeMillis() + 500L;
        tickUntil(client, () -> System.currentTimeMillis() > settled);
        assertTrue(client.method_1566().visibleToasts().isEmpty());
        assertFalse(socialManager.hasUnreadMessages("Pia"));

        pia.backend().sendChatMessage(pia.auth(), "Oda", "are you there?").join();
        tickUntil(client, () -> !client.method_1566().visibleToasts().isEmpty());
        class_332 toast = new class_332();
        // Drawing the toast into a fresh class_332 collects its texts in order: sender first, then
        // message.
        client.method_1566().visibleToasts().get(0).method_1986(toast, new class_327(), 0L);
        assertEquals(List.of("Pia", "are you there?"), toast.texts.stream().map(class_332.DrawnText::text).toList());
        assertTrue(socialManager.hasUnreadMessages("Pia"));

        // The toast goes after about five seconds.
        long shownAt = System.currentTimeMillis();
        tickUntil(client, () -> client.method_1566().visibleToasts().isEmpty());
        assertTrue(System.currentTimeMillis() - shownAt > 4_000L);

        socialManager.markChatRead("Pia");
        while (socialManager.currentPresenceMode() != SocialManager.PresenceMode.DO_NOT_DISTURB) {
            socialManager.cyclePresenceMode();
        }
        pia.backend().sendChatMessage(pia.auth(), "Oda", "quiet now").join();
        // Waiting for the unread flag proves this message was polled, so the empty toast list is
        // not merely early.
        tickUntil(client, () -> socialManager.hasUnreadMessages("Pia"));
        assertTrue(client.method_1566().visibleToasts().isEmpty());
    }
}
