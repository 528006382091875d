/*
 * Drives the social screen against the backend through Harness players and peers: friend rows with
 * status tags, order and the unread marker; a conversation with presence lines, left and right
 * sides, clickable links and pictures served by a local HTTP server; the hints before sending and
 * the text kept after a refused send; unfriending on both sides; and presence modes reaching a
 * friend and being read back by a newly built SocialManager from the properties file. Refreshes
 * and polls happen on client ticks, so each test waits with tickUntil or waitForText instead of
 * asserting at once.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.Harness.befriend;
import static px86.friendmod.Harness.click;
import static px86.friendmod.Harness.field;
import static px86.friendmod.Harness.peer;
import static px86.friendmod.Harness.player;
import static px86.friendmod.Harness.texts;
import static px86.friendmod.Harness.tickUntil;
import static px86.friendmod.Harness.type;
import static px86.friendmod.Harness.waitForText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_412;
import net.minecraft.class_639;
import net.minecraft.class_642;

import px86.friendmod.Harness.Peer;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.SocialManager.PresenceMode;

class SocialJobsTest {
    @Test
    void friendsListShowsStatusesUnreadAndLastChatFirst() {
        class_310 client = player("Fay");
        client.method_1507(new FriendModSocialScreen(client.field_1755));
        // Waiting for the empty-list text confirms the screen is open and has loaded before
        // friends are added.
        waitForText(client, "No friends yet.");

        Peer cara = peer("Cara");
        Peer dan = peer("Dan");
        Peer eve = peer("Eve");
        befriend(client, cara);
        befriend(client, dan);
        befriend(client, eve);
        // Cara is set to do not disturb and Eve to online with a world on port 25565, while Dan is
        // left alone; the expected rows pair these with [DND], " *" and [offline].
        cara.backend().updatePresence(cara.auth(), "do_not_disturb", null, null).join();
        eve.backend().updatePresence(eve.auth(), "online", null, null).join();
        eve.backend().publishWorld(eve.auth(), 25565).join();
        // Chatting with Dan makes him the latest conversation, which is why he sorts first
        // although offline.
        FriendModServices.socialManager().sendChatMessage(client, "Dan", "hi").join();

        // The screen refreshes by itself every 100 ticks.
        tickUntil(client, () -> friendRows(client).size() == 3);
        assertEquals(List.of("Dan [offline]", "Cara [DND]", "Eve *"), friendRows(client));

        dan.backend().sendChatMessage(dan.auth(), "Fay", "are you there?").join();
        // A message from Dan adds the "* " unread prefix to his row, and he stays first.
        tickUntil(client, () -> friendRows(client).get(0).equals("* Dan [offline]"));
    }

    @Test
    void conversationShowsPresenceSidesLinksAndPictures() throws IOException {
        // Port 0 picks a free loopback port; a path ending in .gif gets the animated GIF, every
        // other path the PNG.
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/", exchange -> {
            byte[] body = picture(exchange.getRequestURI().getPath().endsWith(".gif") ? "gif" : "png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        pictures.start();
        String pictureUrl = "http://127.0.0.1:" + pictures.getAddress().getPort();

        class_310 client = player("Gus");
        Peer hal = peer("Hal");
        befriend(client, hal);
        // Away with a server name gives the "Away" and "Playing on: Skyblock" lines checked below.
        hal.backend().updatePresence(hal.auth(), "away", "Skyblock", "play.example.net").join();
        hal.backend().sendChatMessage(hal.auth(), "Gus", "look " + pictureUrl + "/cat.png").join();
        hal.backend().sendChatMessage(hal.auth(), "Gus", "and " + pictureUrl + "/dance.gif").join();
        // One plain https link and one picture link without a scheme in a single message; both are
        // clicked below.
        hal.backend().sendChatMessage(hal.auth(), "Gus", "see https://example.com/page www.example.com/cat.png").join();
        FriendModServices.socialManager().sendChatMessage(client, "Hal", "mine").join();

        client.method_1507(new FriendModSocialScreen(client.field_1755));
        click(client, "Hal");
        waitForText(client, "mine");
        assertTrue(texts(client).containsAll(List.of("Away", "Playing on: Skyblock")));
        // The friend's messages sit on the left, the player's own on the right.
        assertTrue(drawn(client, "mine").x() > drawn(client, "see").x());

        // Opening a link prints "[open link] <uri>" to standard out, so output is captured here
        // and restored in finally even when a click throws.
        PrintStream standardOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            click(client, "https://example.com/page");
            // A picture linked without a scheme opens as https, as the same link in text does.
            click(client, "Loading image");
        } finally {
            System.setOut(standardOut);
        }
        assertTrue(printed.toString().contains("[open link] https://example.com/page"));
        assertTrue(printed.toString().contains("[open link] https://www.example.com/cat.png"));

        // Both pictures are drawn from their own textures, and the GIF moves on to its second frame.
        tickUntil(client, () -> client.render().textures.stream().map(texture -> texture.id().path()).filter(path -> path.startsWith("chat_media/")).anyMatch(path -> path.endsWith("_1")));
        // Cutting the _<frame> suffix leaves one base per picture, so chat_media/a_0 and
        // chat_media/a_1 count once; exactly two bases means the PNG and GIF have separate
        // textures.
        assertEquals(2, client.render().textures.stream().map(texture -> texture.id().path()).filter(path -> path.startsWith("chat_media/")).map(path -> path.substring(0, path.lastIndexOf('_'))).distinct().count());
        pictures.stop(0);
    }

    @Test
    void sendingNeedsAFriendAndTextAndGivesTheTextBackWhenRefused() {
        class_310 client = player("Ivy");
        Peer jon = peer("Jon");
        befriend(client, jon);
        client.method_1507(new FriendModSocialScreen(client.field_1755));
        waitForText(client, "Jon [offline]");

        // Send with no friend selected, then with an empty field, each shows a hint instead of
        // sending.
        click(client, "Send");
        assertTrue(texts(client).contains("Select a friend first."));
        click(client, "Jon [offline]");
        waitForText(client, "No messages yet.");
        click(client, "Send");
        assertTrue(texts(client).contains("Type a chat message first."));

        type(client, "hello Jon");
        // 257 is the GLFW code for Enter, so this sends through the screen's key handler rather
        // than the Send button.
        client.field_1755.method_25404(new class_11908(257));
        tickUntil(client, () -> jon.backend().getChatMessages(jon.auth(), "Ivy").join().size() == 1);
        assertEquals("hello Jon", jon.backend().getChatMessages(jon.auth(), "Ivy").join().get(0).message());

        // A fresh screen, so that no auto refresh drops the friend before the refusal is shown.
        client.method_1507(new FriendModSocialScreen(null));
        click(client, "Jon [offline]");
        waitForText(client, "hello");
        // Jon ends the friendship on the backend only, so the screen still lists him and the next
        // send is refused with 403.
        jon.backend().unfriend(jon.auth(), "Ivy").join();
        type(client, "still there?");
        client.field_1755.method_25404(new class_11908(257));
        waitForText(client, "Failed to send message: Error 403");
        // After the refusal the typed text is back in the input field, not lost.
        assertEquals("still there?", field(client).method_1882());
    }

    @Test
    void unfriendRemovesTheFriendOnBothSides() {
        class_310 client = player("Kim");
        Peer lou = peer("Lou");
        befriend(client, lou);
        client.method_1507(new FriendModSocialScreen(client.field_1755));
        click(client, "Lou [offline]");

        // Unfriend acts on the friend selected by the click above; the screen's list and Lou's own
        // list both end up empty.
        click(client, "Unfriend");
        waitForText(client, "No friends yet.");
        assertTrue(lou.backend().getFriends(lou.auth()).join().isEmpty());
    }

    @Test
    void presenceModeReachesFriendsAndIsKeptAcrossRestarts() throws IOException {
        class_310 client = player("Max");
        Peer ned = peer("Ned");
        befriend(client, ned);
        // Connects to a server named Skyblock so that Auto mode can report it as the current
        // server.
        class_412.method_36877(null, client, class_639.method_2950("play.example.net"), new class_642("Skyblock", "play.example.net", class_642.class_8678.field_45611), false, null);
        client.method_1507(new FriendModSocialScreen(null));

        // In Auto mode Ned sees Max online and playing on Skyblock.
        tickUntil(client, () -> "online".equals(friendStatus(ned).status()) && "Skyblock".equals(friendStatus(ned).currentServerName()));
        // Each click advances the mode and relabels the button: Auto to Online, Online to Away,
        // Away to Invisible.
        click(client, "Status: Auto");
        click(client, "Status: Online");
        assertTrue(texts(client).contains("Status set to Away."));
        tickUntil(client, () -> "away".equals(friendStatus(ned).status()));
        click(client, "Status: Away");
        // Invisible shows the player offline, and where they play is left out.
        tickUntil(client, () -> "offline".equals(friendStatus(ned).status()));
        assertNull(friendStatus(ned).currentServerName());

        // A new SocialManager reads the mode saved on disk, standing in for a restart; Invisible
        // was kept.
        BackendClient backendClient = new BackendClient(Harness.BACKEND_URL);
        assertEquals(PresenceMode.INVISIBLE, new SocialManager(backendClient).currentPresenceMode());
        // "dnd" is no stored mode, so it falls back to Auto.
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("friendmod-social.properties"), "presence_mode=dnd\n");
        assertEquals(PresenceMode.AUTO, new SocialManager(backendClient).currentPresenceMode());
    }

    /**
     * Each peer here has one friend, the player, so the first entry is that player's record as the
     * peer sees it.
     */
    private static BackendClient.FriendResult friendStatus(Peer peer) {
        return peer.backend().getFriends(peer.auth()).join().get(0);
    }

    /**
     * Labels of the screen's child widgets, in child order, kept only when they name Cara, Dan or
     * Eve, so buttons and other widgets drop out.
     */
    private static List<String> friendRows(class_310 client) {
        return client.field_1755.children().stream()
            .map(class_339::method_25369)
            .map(label -> label.getString())
            .filter(label -> label.matches(".*(Cara|Dan|Eve).*"))
            .toList();
    }

    /**
     * First drawn text exactly equal to the given string; orElseThrow fails the test when none was
     * drawn.
     */
    private static class_332.DrawnText drawn(class_310 client, String text) {
        return client.render().texts.stream().filter(drawnText -> drawnText.text().equals(text)).findFirst().orElseThrow();
    }

    // A green 40x30 PNG, or an animated GIF with a red and a blue frame.
    private static byte[] picture(String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (format.equals("png")) {
            ImageIO.write(filled(0x00FF00), "png", bytes);
            return bytes.toByteArray();
        }
        // GIF frames go through a writer sequence: prepare, one writeToSequence per frame, then
        // end; null metadata leaves the writer's defaults.
        try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            writer.setOutput(output);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(filled(0xFF0000), null, null), null);
            writer.writeToSequence(new IIOImage(filled(0x0000FF), null, null), null);
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    private static BufferedImage filled(int rgb) {
        // TYPE_INT_RGB has no alpha, so each pixel is set from a plain 0xRRGGBB value, such as
        // 0x00FF00 for green.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }
}
