/*
 * Tests how worlds and invites pass between the player and a peer: a singleplayer world the player
 * opens is published to the friend with its loopback address and join code and withdrawn when
 * left; a friend's published world shows on the social screen and joins through a relay server
 * entry; world and server invites sent from the screen reach the friend with the right join code
 * or address; received invite cards connect; and an invite to an ended world reports it is
 * unavailable without connecting. A non-null field_1687 is taken throughout as having joined.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static px86.friendmod.Harness.befriend;
import static px86.friendmod.Harness.click;
import static px86.friendmod.Harness.peer;
import static px86.friendmod.Harness.player;
import static px86.friendmod.Harness.tickUntil;
import static px86.friendmod.Harness.waitForText;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_433;
import net.minecraft.class_638;
import net.minecraft.class_639;
import net.minecraft.class_642;

import px86.friendmod.Harness.Peer;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;

class WorldSessionTest {
    @Test
    void hostedWorldIsListedToFriendsUntilItIsLeftAndFriendsJoinIt() {
        class_310 client = player("Rae");
        Peer sam = peer("Sam");
        befriend(client, sam);

        client.openSingleplayerWorld();
        // Publishing happens on ticks, and a non-null activeInvite marks it done.
        tickUntil(client, () -> FriendModServices.worldSessionController().activeInvite() != null);
        BackendClient.FriendResult rae = sam.backend().getFriends(sam.auth()).join().get(0);
        assertEquals("127.0.0.1:" + client.method_1576().method_3756(), rae.currentWorldAddress());
        assertEquals(rae.currentWorldJoinCode(), sam.backend().getFriendWorlds(sam.auth()).join().get(0).joinCode());
        // Leaving the world withdraws it: the friend's world list empties and activeInvite is
        // cleared.
        client.method_73360(class_638.field_61021);
        tickUntil(client, () -> sam.backend().getFriendWorlds(sam.auth()).join().isEmpty());
        assertNull(FriendModServices.worldSessionController().activeInvite());

        sam.backend().updatePresence(sam.auth(), "online", null, null).join();
        // The join code shown on the screen and the address joined below both come from this
        // result.
        BackendClient.FriendWorldResult samWorld = sam.backend().publishWorld(sam.auth(), 25599).join();
        client.method_1507(new FriendModSocialScreen(client.field_1755));
        click(client, "Sam *");
        waitForText(client, "Hosting now: " + samWorld.joinCode());
        click(client, "Join");
        tickUntil(client, () -> client.field_1687 != null);
        // The join goes through a server entry named FriendMod Relay that points at the published
        // address.
        assertEquals("FriendMod Relay", client.method_1558().field_3752);
        assertEquals(samWorld.address(), client.method_1558().field_3761);
    }

    @Test
    void worldInviteGoesToTheFriendAndItsCardJoins() {
        class_310 client = player("Val");
        Peer wes = peer("Wes");
        befriend(client, wes);
        client.openSingleplayerWorld();
        tickUntil(client, () -> FriendModServices.worldSessionController().activeInvite() != null);
        client.method_1507(new FriendModSocialScreen(new class_433()));
        click(client, "Wes [offline]");
        click(client, "Invite");
        tickUntil(client, () -> !wes.backend().getChatMessages(wes.auth(), "Val").join().isEmpty());
        // The invite in Wes's chat carries the same join code as Val's world in his friend record.
        assertEquals(wes.backend().getFriends(wes.auth()).join().get(0).currentWorldJoinCode(),
            wes.backend().getChatMessages(wes.auth(), "Val").join().get(0).invite().joinCode());

        client.method_73360(class_638.field_61021);
        // With Val out of the world, Wes publishes his own and sends its invite back to Val.
        BackendClient.FriendWorldResult wesWorld = wes.backend().publishWorld(wes.auth(), 25600).join();
        wes.backend().sendWorldInvite(wes.auth(), "Val", wesWorld.sessionId()).join();
        client.method_1507(new FriendModSocialScreen(client.field_1755));
        click(client, "Wes [offline]");
        waitForText(client, "World Invite");
        // The newest card, Wes's, is drawn first.
        click(client, "Click to Join");
        tickUntil(client, () -> client.field_1687 != null);
        assertEquals(wesWorld.address(), client.method_1558().field_3761);
    }

    @Test
    void serverInviteGoesToTheFriendAndItsCardConnects() {
        class_310 client = player("Xan");
        Peer yui = peer("Yui");
        befriend(client, yui);
        class_412.method_36877(null, client, class_639.method_2950("play.example.net:25570"),
            new class_642("Skyblock", "play.example.net:25570", class_642.class_8678.field_45611), false, null);
        client.method_1507(new FriendModSocialScreen(new class_433()));
        click(client, "Yui [offline]");
        click(client, "Invite");
        tickUntil(client, () -> !yui.backend().getChatMessages(yui.auth(), "Xan").join().isEmpty());
        // The server invite keeps the port given at connect.
        assertEquals("play.example.net:25570", yui.backend().getChatMessages(yui.auth(), "Xan").join().get(0).invite().serverAddress());

        client.method_73360(class_638.field_61021);
        yui.backend().sendServerInvite(yui.auth(), "Xan", "Lobby", "lobby.example.net:25566").join();
        client.method_1507(new FriendModSocialScreen(client.field_1755));
        click(client, "Yui [offline]");
        waitForText(client, "Lobby");
        click(client, "Click to Join");
        tickUntil(client, () -> client.field_1687 != null);
        assertEquals("lobby.example.net:25566", client.method_1558().field_3761);
    }

    @Test
    void aWorldNoLongerHostedIsUnavailable() {
        class_310 client = player("Zed");
        Peer abe = peer("Abe");
        befriend(client, abe);
        BackendClient.FriendWorldResult world = abe.backend().publishWorld(abe.auth(), 25601).join();
        abe.backend().sendWorldInvite(abe.auth(), "Zed", world.sessionId()).join();
        // The world ends after the invite is sent, so the card exists but joining must fail.
        abe.backend().endWorld(abe.auth(), world.sessionId()).join();

        client.method_1507(new FriendModSocialScreen(client.field_1755));
        click(client, "Abe [offline]");
        click(client, "Click to Join");
        waitForText(client, "That world is unavailable right now");
        assertNull(client.field_1687);
    }
}
