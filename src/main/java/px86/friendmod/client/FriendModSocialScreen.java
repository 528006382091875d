/*
 * Shows a two-pane friends and chat screen: the left pane lists up to eight friends ordered by
 * latest chat activity, and the right pane shows the selected friend's presence, action buttons
 * and a scrollable history with wrapped text, clickable links, inline images or animated GIFs,
 * invite cards and player heads. Data arrives from SocialManager futures started by reloadAll,
 * selectFriend, sendChat and sendInvite, and each completion is passed to field_22787.execute
 * before it touches the screen's lists and maps; most of these end in rebuildWidgets so the
 * buttons match the new state. reloadAll runs from method_25426 and again every AUTO_REFRESH_TICKS
 * calls of method_25393. Messages sent here stay in pendingOutgoingMessages until a fetched
 * history contains their server id. Media and skins are downloaded off-thread once per key, cached
 * in maps and registered as textures on the client thread, while method_25394 rebuilds the link
 * and invite hitboxes that the click handler reads.
 */
package px86.friendmod.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.AlphaComposite;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_12079;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_642;
import net.minecraft.class_7532;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.w3c.dom.Node;

import px86.friendmod.service.BackendClient.ChatInviteResult;
import px86.friendmod.service.BackendClient.ChatMediaResult;
import px86.friendmod.service.BackendClient.ChatMessageResult;
import px86.friendmod.service.BackendClient.FriendRequestResult;
import px86.friendmod.service.BackendClient.FriendResult;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModSocialScreen extends class_437 {
    /**
     * Number of method_25393 calls between automatic reloadAll runs; refreshTicks counts up to
     * this value and then resets to zero.
     */
    private static final int AUTO_REFRESH_TICKS = 100;
    /**
     * Width of the friend pane. The divider is drawn at this x, right-pane text starts 16 pixels
     * further right (184 with this value) and the chat area starts 4 pixels before that (180).
     */
    private static final int LEFT_PANE_WIDTH = 168;
    /**
     * Y of the first friend row and of the empty-list hint. Rows follow every 24 pixels, so the
     * eighth and last row that rebuildWidgets places sits at y 254.
     */
    private static final int FRIEND_LIST_TOP = 86;
    /**
     * Chat spacing in pixels. Padding plus head size plus head gap reserves 28 pixels left of
     * incoming bubbles for heads; the right side also reserves CHAT_HEAD_TIME_GAP, giving an inset
     * of 30.
     */
    private static final int CHAT_PADDING = 10;
    private static final int CHAT_BUBBLE_PADDING = 6;
    private static final int CHAT_BUBBLE_SPACING = 8;
    private static final int CHAT_LINE_HEIGHT = 10;
    private static final int CHAT_HEAD_SIZE = 14;
    private static final int CHAT_HEAD_GAP = 4;
    private static final int CHAT_HEAD_TIME_GAP = 2;
    /**
     * Time labels over heads are drawn at half size; their coordinates are divided by this factor
     * before drawing so they land on the unscaled positions computed first.
     */
    private static final float CHAT_HEAD_TIME_SCALE = 0.5F;
    private static final int CHAT_MEDIA_GAP = 6;
    private static final int CHAT_INVITE_GAP = 6;
    /**
     * Invite cards are a fixed 42 pixels tall and at most 148 wide, or narrower when the bubble's
     * maximum text width is smaller.
     */
    private static final int CHAT_INVITE_HEIGHT = 42;
    private static final int CHAT_INVITE_MAX_WIDTH = 148;
    /**
     * Display bounds for media inside a bubble; buildMediaLayout also caps the width at the
     * bubble's maximum text width.
     */
    private static final int CHAT_MEDIA_MAX_WIDTH = 132;
    private static final int CHAT_MEDIA_MAX_HEIGHT = 108;
    /**
     * Display size used while a media texture hasn't loaded, and returned by scaleMedia for
     * non-positive source sizes.
     */
    private static final int CHAT_MEDIA_PLACEHOLDER_WIDTH = 128;
    private static final int CHAT_MEDIA_PLACEHOLDER_HEIGHT = 96;
    /**
     * Decoded images and every composed GIF frame are shrunk to fit within these bounds before
     * they become textures; the on-screen size is computed separately from the display bounds
     * above.
     */
    private static final int CHAT_MEDIA_TEXTURE_MAX_WIDTH = 220;
    private static final int CHAT_MEDIA_TEXTURE_MAX_HEIGHT = 180;
    private static final Pattern LINK_PATTERN = Pattern.compile("(https?://\\S+|www\\.\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * Finds the first standalone three-digit number in an error message; formatError reports it as
     * the error code, so any such number is taken, not only an HTTP status.
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");
    /**
     * Twelve-hour time with minutes and AM or PM, such as 3:07 PM; no date part is shown.
     */
    private static final DateTimeFormatter CHAT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mm a");
    /**
     * Per-request timeout applied to the profile, skin and media downloads.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Client for the two skin requests; Redirect.NORMAL follows redirects except from https to
     * http.
     */
    private static final HttpClient SKIN_HTTP_CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    /**
     * Separate client for chat media downloads, built with the same redirect policy as the skin
     * client.
     */
    private static final HttpClient MEDIA_HTTP_CLIENT = newMediaHttpClient();

    private static HttpClient newMediaHttpClient() {
        return HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /**
     * Screen handed back to field_22787.method_1507 by method_25419, and tested by
     * isPauseScreenParent.
     */
    private final class_437 parent;
    /**
     * Both services are looked up once, when this screen object is created.
     */
    private final SocialManager socialManager = FriendModServices.socialManager();
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();

    /**
     * Replaced by a new instance on each rebuildWidgets call; its text and cursor survive through
     * pendingChatMessage and the saved cursor position.
     */
    private class_342 chatField;
    /**
     * Reassigned rather than edited: assignments store the refresh result or the unmodifiable list
     * returned by sortFriendsByActivity.
     */
    private List<FriendResult> friends = List.of();
    private List<FriendRequestResult> friendRequests = List.of();
    /**
     * History of the selected friend only, as last fetched; messages sent from this screen are
     * kept apart and merged in at render time.
     */
    private List<ChatMessageResult> chatMessages = List.of();
    /**
     * Latest activity per friend, keyed by trimmed lower-case name; updateConversationSortKeys
     * drops names no longer in the friend list before adding fresh keys.
     */
    private final Map<String, ConversationSortKey> conversationSortKeysByFriend = new HashMap<>();
    /**
     * Skin per key of the form profile UUID, colon, lower-case player name. A failed download
     * stores the default skin for that UUID, so no key is downloaded twice.
     */
    private final Map<String, class_8685> resolvedSkinTextures = new HashMap<>();
    /**
     * Keys with a skin download running; add returning false is what prevents a second download
     * for the same key.
     */
    private final Set<String> skinFetchesInFlight = new HashSet<>();
    /**
     * Loaded media textures keyed by mediaCacheKey; method_25432 releases their frame textures and
     * empties the map.
     */
    private final Map<String, EmbeddedMediaTexture> resolvedChatMedia = new HashMap<>();
    private final Set<String> mediaFetchesInFlight = new HashSet<>();
    /**
     * Media keys whose download, decode or texture registration failed; resolveEmbeddedMedia
     * returns null for them without retrying, and this class never removes entries.
     */
    private final Set<String> failedChatMedia = new HashSet<>();
    /**
     * Messages sent from this screen, in send order, drawn after the fetched history until
     * pruneDeliveredPendingMessages finds their server id in a fetched history.
     */
    private final List<PendingOutgoingMessage> pendingOutgoingMessages = new ArrayList<>();
    /**
     * Empty means no friend is selected; it is compared with friend names case-insensitively or
     * after normalizeName everywhere.
     */
    private String selectedFriendName = "";
    /**
     * Chat box text carried across rebuildWidgets, since each rebuild creates a new chatField.
     */
    private String pendingChatMessage = "";
    /**
     * Drawn at the bottom left when not blank; successful loads clear it and failures or the join
     * flows set it.
     */
    private String statusMessage = "";
    private int refreshTicks;
    /**
     * Pixels scrolled up from the newest message: 0 shows the bottom of the history, and
     * renderChatMessages clamps it to 0 through chatScrollMax on every render.
     */
    private int chatScrollOffset;
    /**
     * Content height minus viewport height, or 0 when everything fits; recomputed by each render
     * of the history.
     */
    private int chatScrollMax;
    /**
     * Hitboxes from the most recent render. Clicks are tested against these lists, so every render
     * path that draws no messages resets them to empty.
     */
    private List<LinkHitbox> renderedLinks = List.of();
    private List<InviteHitbox> renderedInvites = List.of();
    /**
     * Geometry of the scrollbar last drawn, or null when none is shown; null also makes drag
     * updates do nothing.
     */
    private ScrollbarState chatScrollbarState;
    private boolean draggingChatScrollbar;
    /**
     * Distance from the cursor to the thumb top when the drag began, kept for the whole drag so
     * the thumb doesn't jump under the cursor.
     */
    private int chatScrollbarGrabOffset;

    /**
     * Only stores parent and the title; nothing is requested until method_25426 runs.
     */
    public FriendModSocialScreen(class_437 parent) {
        super(class_2561.method_43470("Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Widgets are built before reloadAll so the screen is usable while the first requests run;
        // the reload's completion calls rebuildWidgets again with the loaded friends.
        super.method_25426();
        rebuildWidgets();
        reloadAll();
    }

    @Override
    public void method_25393() {
        // Each call counts up; every AUTO_REFRESH_TICKS calls a full reloadAll runs, which fetches
        // the chat of every friend, so this constant sets how often all those requests repeat.
        refreshTicks++;
        if (refreshTicks >= AUTO_REFRESH_TICKS) {
            refreshTicks = 0;
            reloadAll();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Hands parent to field_22787.method_1507, the same call the Requests button makes with a
        // new FriendRequestsScreen; nothing happens when field_22787 is null.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25432() {
        // Chat media textures are released when the screen is removed. They load again when it
        // is shown once more.
        for (EmbeddedMediaTexture texture : resolvedChatMedia.values()) {
            texture.frameTextures().forEach(field_22787.method_1531()::method_4615);
        }
        // Only resolvedChatMedia is emptied; failedChatMedia keeps its entries, so media that
        // failed earlier is not requested again when this screen object is shown once more.
        resolvedChatMedia.clear();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the superclass draws the widgets, then the pane text is drawn on
        // top of both.
        this.method_52752(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Right-pane geometry: text starts at x 184, and the chat area runs from x 180 to 12
        // pixels short of the right edge and from y 58 to 56 pixels above the bottom, leaving room
        // for the chat field at 40 above the bottom.
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        int chatAreaTop = 58;
        int chatAreaBottom = field_22790 - 56;
        int chatAreaLeft = rightLeft - 4;
        int chatAreaRight = field_22789 - 12;
        FriendResult selectedFriend = selectedFriend();

        graphics.method_25294(dividerX, 8, dividerX + 1, field_22790 - 8, 0x55FFFFFF);
        graphics.method_51448().pushMatrix();
        // Drawing at (12, 46) under a 1.2 scale puts the heading at about (14, 55) on screen,
        // below the two top buttons.
        graphics.method_51448().scale(1.2F, 1.2F);
        graphics.method_27535(field_22793, class_2561.method_43470("Friends"), 12, 46, 0xFFFFD966);
        graphics.method_51448().popMatrix();
        if (!statusMessage.isBlank()) {
            graphics.method_27535(field_22793, class_2561.method_43470(statusMessage), 14, field_22790 - 18, 0xFFFFFFFF);
        }

        // The hint uses the first row's y; rebuildWidgets adds no friend rows when the list is
        // empty, so nothing overlaps it.
        if (friends.isEmpty()) {
            graphics.method_27535(field_22793, class_2561.method_43470("No friends yet."), 14, FRIEND_LIST_TOP, 0xFFA0A0A0);
        }

        // With nothing selected no messages are drawn, so the hitboxes and scrollbar from an
        // earlier render are dropped; otherwise clicks and drags would still act on bubbles no
        // longer shown.
        if (selectedFriend == null) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            graphics.method_51448().pushMatrix();
            graphics.method_51448().scale(1.15F, 1.15F);
            // Dividing by the scale cancels it: rightLeft 184 becomes 160, which the 1.15 scale
            // draws back at about 184.
            graphics.method_27535(field_22793, field_22785, Math.round(rightLeft / 1.15F), 14, 0xFFFFFFFF);
            graphics.method_51448().popMatrix();
            graphics.method_27535(field_22793, class_2561.method_43470("Pick a friend from the left to chat."), rightLeft, 44, 0xFFA0A0A0);
            return;
        }

        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(1.15F, 1.15F);
        graphics.method_27535(field_22793, class_2561.method_43470(selectedFriend.playerName()), Math.round(rightLeft / 1.15F), 14, 0xFFFFFFFF);
        graphics.method_51448().popMatrix();
        // Label and colour both come from the raw status string; unknown or null values read as
        // Offline in grey.
        graphics.method_27535(field_22793, class_2561.method_43470(formatPresenceLabel(selectedFriend.status())), rightLeft, 32, statusColor(selectedFriend.status()));
        String hostLine;
        // A join code wins over a server name; a blank server name falls through to the
        // not-hosting text.
        if (selectedFriend.currentWorldJoinCode() != null) {
            hostLine = "Hosting now: " + selectedFriend.currentWorldJoinCode();
        } else if (selectedFriend.currentServerName() != null && !selectedFriend.currentServerName().isBlank()) {
            hostLine = "Playing on: " + selectedFriend.currentServerName();
        } else {
            hostLine = "Not hosting a world.";
        }
        graphics.method_27535(field_22793, class_2561.method_43470(hostLine),
            rightLeft, 46, 0xFFD8D8D8);

        // The shaded background starts 6 pixels above chatAreaTop, at y 52, which is also the top
        // edge isWithinChatArea accepts.
        graphics.method_25294(chatAreaLeft, chatAreaTop - 6, chatAreaRight, chatAreaBottom, 0x22000000);

        // This check looks only at chatMessages, so a message just sent to a friend with no
        // fetched history is not drawn until the history has entries.
        if (chatMessages.isEmpty()) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            graphics.method_27535(field_22793, class_2561.method_43470("No messages yet."), rightLeft + 8, chatAreaTop + 8, 0xFFA0A0A0);
            return;
        }

        renderChatMessages(graphics, mouseX, mouseY, selectedFriend, chatAreaLeft, chatAreaTop, chatAreaRight, chatAreaBottom);
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        int keyCode = keyInput.comp_4795();
        // Enter or keypad Enter sends while the chat box has focus.
        boolean sendKey = keyCode == 257 || keyCode == 335;
        // Returning true here keeps super.method_25404 from receiving the key once a send has been
        // attempted.
        if (sendKey && chatField != null && chatField.method_25370()) {
            sendChat();
            return true;
        }

        return super.method_25404(keyInput);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling is taken only over the chat area and only when content overflows. Each unit of
        // verticalAmount moves 22 pixels; a positive amount raises the offset, which moves content
        // down and reveals older messages.
        if (isWithinChatArea(mouseX, mouseY) && chatScrollMax > 0) {
            chatScrollOffset = clamp(chatScrollOffset + (int) Math.round(verticalAmount * 22.0), 0, chatScrollMax);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only when method_74245() is 0 does the screen test its scrollbar, invites and links; any
        // other value goes straight to the superclass. comp_4798 and comp_4799 are used as the x
        // and y.
        if (click.method_74245() == 0) {
            if (chatScrollbarState != null && chatScrollbarState.containsTrack(click.comp_4798(), click.comp_4799())) {
                draggingChatScrollbar = true;
                // Pressing on the thumb keeps the cursor's offset into it; pressing elsewhere on
                // the track centres the thumb on the cursor. Example: thumb height 50 on the track
                // gives a grab offset of 25.
                chatScrollbarGrabOffset = chatScrollbarState.containsThumb(click.comp_4798(), click.comp_4799())
                    ? (int) Math.round(click.comp_4799()) - chatScrollbarState.thumbTop()
                    : chatScrollbarState.thumbHeight() / 2;
                // The offset is applied at once, so a click on the track jumps there even without
                // dragging.
                updateChatScrollFromMouse(click.comp_4799());
                return true;
            }
            // Widgets get the click first; only an unhandled click inside the chat area is then
            // tested against invite cards and then links.
            if (super.method_25402(click, doubled)) {
                return true;
            }
            if (!isWithinChatArea(click.comp_4798(), click.comp_4799())) {
                return false;
            }
            // Hitboxes come from the last render and hold only bubbles that were on screen then.
            for (InviteHitbox hitbox : renderedInvites) {
                if (hitbox.contains(click.comp_4798(), click.comp_4799())) {
                    // A world invite joins by join code; any other type joins a server only when
                    // it carries an address, and the click is consumed either way.
                    if ("world".equals(hitbox.inviteType())) {
                        sessionController.beginJoinFlow(field_22787, hitbox.joinCode(), this::updateStatus);
                    } else if (hitbox.serverAddress() != null) {
                        sessionController.beginJoinServerFlow(field_22787, hitbox.serverName(), hitbox.serverAddress(), this::updateStatus);
                    }
                    return true;
                }
            }
            for (LinkHitbox hitbox : renderedLinks) {
                if (hitbox.contains(click.comp_4798(), click.comp_4799())) {
                    class_156.method_668().method_673(hitbox.uri());
                    return true;
                }
            }
            // A click in the chat area that hits nothing returns false without reaching the
            // superclass a second time.
            return false;
        }

        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // Drag updates follow only a drag that began on the scrollbar track.
        if (draggingChatScrollbar && chatScrollbarState != null) {
            updateChatScrollFromMouse(click.comp_4799());
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Ending a scrollbar drag consumes the release; other releases go to the superclass.
        if (draggingChatScrollbar) {
            draggingChatScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    private void rebuildWidgets() {
        // Focus, cursor and text are captured from the old chatField before method_37067 and
        // restored into the new chatField built below.
        boolean chatFocused = chatField != null && chatField.method_25370();
        int chatCursor = chatField != null ? chatField.method_1881() : 0;
        if (chatField != null) {
            this.pendingChatMessage = chatField.method_1882();
        }

        method_37067();

        int rightLeft = LEFT_PANE_WIDTH + 16;
        FriendResult selectedFriend = selectedFriend();

        // Back sits at the top of the left pane, with the presence button under it when shown.
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(12, 10, 144, 20)
                .method_46431()
        );

        // The presence button is left out when parent is a class_433.
        if (!isPauseScreenParent()) {
            method_37063(
                class_4185.method_46430(socialManager.presenceButtonLabel(), button -> cyclePresenceMode())
                    .method_46434(12, 34, 144, 20)
                    .method_46431()
            );
        }

        if (selectedFriend != null) {
            // canInvite needs an active world invite session or an inviteable current server;
            // canJoin accepts a world address alone, for which joinFriend only reports the friend
            // as unavailable.
            boolean canInvite = canSendInvite();
            boolean canJoin = selectedFriend.currentWorldJoinCode() != null
                || selectedFriend.currentServerAddress() != null
                || selectedFriend.currentWorldAddress() != null;
            // Buttons are placed right to left: Unfriend against the right edge, then Invite, then
            // Join. With width 400, Unfriend starts at x 318, Invite at 252 and Join at 186, or
            // Join at 252 when Invite is absent.
            int actionRight = field_22789 - 12;
            method_37063(
                class_4185.method_46430(class_2561.method_43470("Unfriend"), button -> unfriendSelected())
                    .method_46434(actionRight - 70, 10, 70, 20)
                    .method_46431()
            );
            actionRight -= 70;

            if (canInvite) {
                actionRight -= 66;
                method_37063(
                    class_4185.method_46430(class_2561.method_43470("Invite"), button -> sendInvite())
                        .method_46434(actionRight, 10, 66, 20)
                        .method_46431()
                );
            }

            if (canJoin) {
                actionRight -= 66;
                method_37063(
                    class_4185.method_46430(class_2561.method_43470("Join"), button -> joinFriend(selectedFriend))
                        .method_46434(actionRight, 10, 66, 20)
                        .method_46431()
                );
            }
        }

        // At most eight friends get rows; friends beyond the eighth in the sorted list have no
        // button.
        for (int index = 0; index < Math.min(friends.size(), 8); index++) {
            FriendResult friend = friends.get(index);
            int rowY = FRIEND_LIST_TOP + index * 24;
            class_5250 buttonText = class_2561.method_43473();
            // A red asterisk prefix marks unread messages as reported by socialManager.
            if (socialManager.hasUnreadMessages(friend.playerName())) {
                buttonText = buttonText.method_10852(
                    class_2561.method_43470("* ").method_27694(style -> style.method_36139(0xFF5555))
                );
            }
            // Offline and do-not-disturb suffixes take precedence over the hosting asterisk.
            // Example: Steve while offline reads Steve [offline].
            StringBuilder label = new StringBuilder(friend.playerName());
            if ("offline".equalsIgnoreCase(friend.status())) {
                label.append(" [offline]");
            } else if ("do_not_disturb".equalsIgnoreCase(friend.status())) {
                label.append(" [DND]");
            } else if (friend.currentWorldJoinCode() != null) {
                label.append(" *");
            }
            // Labels over 22 characters become 19 characters plus three dots.
            buttonText = buttonText.method_10852(class_2561.method_43470(trimLine(label.toString(), 22)));
            // The selected row is recoloured green; the match ignores case, like selectedFriend.
            if (friend.playerName().equalsIgnoreCase(selectedFriendName)) {
                buttonText = buttonText.method_27661().method_27694(style -> style.method_36139(0x55FF55));
            }
            method_37063(
                class_4185.method_46430(buttonText, button -> selectFriend(friend.playerName()))
                    .method_46434(12, rowY, 144, 20)
                    .method_46431()
            );
        }

        // The request count comes from the last reloadAll; the new requests screen gets this
        // screen as its parent.
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Requests (" + friendRequests.size() + ")"), button -> field_22787.method_1507(new FriendRequestsScreen(this)))
                .method_46434(12, field_22790 - 48, 144, 20)
                .method_46431()
        );

        // The field spans from rightLeft to 98 pixels short of the right edge, leaving room for
        // Send. With width 400 the field covers x 184 to 302 and Send covers 318 to 388.
        chatField = method_37063(new class_342(field_22793, rightLeft, field_22790 - 40, field_22789 - rightLeft - 98, 20, class_2561.method_43470("Message")));
        chatField.method_1880(200);
        chatField.method_1852(pendingChatMessage);
        // The saved cursor is clamped to the restored text's length, so a shorter restored text
        // can't leave it out of range.
        chatField.method_1883(Math.min(chatCursor, pendingChatMessage.length()), false);

        method_37063(
            class_4185.method_46430(class_2561.method_43470("Send"), button -> sendChat())
                .method_46434(field_22789 - 82, field_22790 - 40, 70, 20)
                .method_46431()
        );

        // Focus is restored only if the old field had it, so typing continues after an automatic
        // refresh.
        if (chatFocused) {
            method_25395(chatField);
        }
    }

    private void reloadAll() {
        if (field_22787 == null) {
            return;
        }

        // getFriends is chained into loadFriendRefreshResult, which fetches every friend's chat
        // and sorts the list; friend requests are fetched at the same time.
        CompletableFuture<FriendRefreshResult> friendsFuture = socialManager.getFriends(field_22787)
            .thenCompose(this::loadFriendRefreshResult);
        CompletableFuture<List<FriendRequestResult>> requestsFuture = socialManager.getFriendRequests(field_22787);

        // allOf reports a failure if either future fails, and only the error is shown then; on
        // success both joins below return at once because both futures are already complete.
        CompletableFuture.allOf(friendsFuture, requestsFuture)
            .whenComplete((ignored, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    statusMessage = formatError("refresh friends", throwable);
                    return;
                }

                // Friends and requests are replaced together, so the Requests button count and the
                // rows come from the same refresh.
                FriendRefreshResult refreshResult = friendsFuture.join();
                friends = refreshResult.friends();
                friendRequests = requestsFuture.join();
                // The chat applies only if the selection has not changed since it was loaded.
                if (normalizeName(refreshResult.selectedFriendName()).equals(normalizeName(selectedFriendName))) {
                    chatMessages = refreshResult.selectedChatMessages();
                    // Pending messages already present in the new history are dropped here, so
                    // they aren't drawn twice.
                    pruneDeliveredPendingMessages(chatMessages);
                    // Marking read is skipped when the history is empty or nothing is selected.
                    if (!selectedFriendName.isBlank() && !chatMessages.isEmpty()) {
                        socialManager.markConversationRead(selectedFriendName, chatMessages);
                    }
                }

                // A selected friend missing from the new list is deselected and the history
                // cleared, so no stale chat stays on screen.
                if (!selectedFriendName.isBlank()
                    && friends.stream().noneMatch(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))) {
                    selectedFriendName = "";
                    chatMessages = List.of();
                }

                // The status line is cleared on every successful refresh, which also hides an
                // earlier error.
                statusMessage = "";
                rebuildWidgets();
            }));
    }

    private void selectFriend(String friendName) {
        // Selection, status, draft text and scroll reset at once, before the history arrives; the
        // old chatMessages stay until the fetch completes.
        selectedFriendName = friendName;
        statusMessage = "";
        pendingChatMessage = "";
        chatScrollOffset = 0;
        if (field_22787 == null) {
            return;
        }

        // The history fetch runs for the clicked name; rebuildWidgets waits for the completion, so
        // the highlighted row and action buttons update when the history arrives.
        socialManager.getChatMessages(field_22787, friendName)
            .whenComplete((messages, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    statusMessage = formatError("load chat", throwable);
                    return;
                }
                // A slower reply for a friend no longer selected is ignored, so a quick series of
                // clicks shows only the last friend's chat.
                if (!normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                    return;
                }

                chatMessages = messages;
                pruneDeliveredPendingMessages(messages);
                // Reading a conversation here clears its unread marker in the friend list after
                // the rebuild below.
                socialManager.markConversationRead(friendName, messages);
                statusMessage = "";
                rebuildWidgets();
            }));
    }

    private void sendChat() {
        // The draft is taken from chatField and trimmed; an empty or whitespace-only draft only
        // sets a status message.
        if (field_22787 == null || chatField == null) {
            return;
        }
        if (selectedFriendName.isBlank()) {
            statusMessage = "Select a friend first.";
            return;
        }

        String message = chatField.method_1882().trim();
        if (message.isBlank()) {
            statusMessage = "Type a chat message first.";
            return;
        }

        // The chat box is emptied and the view scrolled to the newest message before the request
        // runs.
        pendingChatMessage = "";
        chatField.method_1852("");
        chatScrollOffset = 0;

        String friendName = selectedFriendName;
        // Shown immediately as a pending bubble until the server echoes it back.
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
            String.valueOf(System.nanoTime()),
            currentClientProfileId(),
            currentClientPlayerName(),
            friendName,
            message,
            true,
            null,
            null,
            null,
            Instant.now().toString(),
            null
        );
        // The local id is System.nanoTime() as text; sameMessage matches on this id alone.
        pendingOutgoingMessages.add(pendingMessage);
        // Re-sorting with this friend's history lets the new pending message's timestamp move the
        // friend to the top of the list at once.
        sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
        rebuildWidgets();
        socialManager.sendChatMessage(field_22787, friendName, message)
            .whenComplete((sentMessage, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    // On failure the pending bubble is removed by local id and the friend list
                    // re-sorted without it.
                    pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
                    rebuildWidgets();
                    // The text goes back after rebuildWidgets, because rebuildWidgets copies the
                    // current, empty field into pendingChatMessage and builds a new chatField; the
                    // user's text is put into that new field.
                    pendingChatMessage = message;
                    chatField.method_1852(message);
                    statusMessage = formatError("send chat", throwable);
                    return;
                }

                // The pending entry keeps its local id but takes the server id, media, invite and
                // timestamps; its pending flag becomes the queued value, so a queued message keeps
                // the pending bubble colour.
                PendingOutgoingMessage serverTrackedMessage = pendingMessage.withServerState(
                    sentMessage.messageId(),
                    sentMessage.media(),
                    sentMessage.invite(),
                    sentMessage.queued(),
                    sentMessage.createdAt(),
                    sentMessage.dispatchAt()
                );
                replacePendingMessage(pendingMessage, serverTrackedMessage);
                statusMessage = "";
                sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
                rebuildWidgets();
                // Only a message that wasn't queued triggers a history fetch; a queued one stays
                // in pendingOutgoingMessages until a later fetch contains its id.
                if (!sentMessage.queued()) {
                    socialManager.getChatMessages(field_22787, friendName)
                        .whenComplete((messages, refreshThrowable) -> field_22787.execute(() -> {
                            if (refreshThrowable != null) {
                                statusMessage = formatError("refresh chat", refreshThrowable);
                                return;
                            }

                            // Pruning runs before the selection check, so the delivered pending
                            // entry is dropped even if the user has moved to another friend.
                            pruneDeliveredPendingMessages(messages);
                            if (normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                                chatMessages = messages;
                            }
                            sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                        }));
                }
            }));
    }

    private void sendInvite() {
        if (field_22787 == null || selectedFriendName.isBlank()) {
            return;
        }

        // An active world invite session is preferred; otherwise the current server is offered,
        // and a missing or blank address ends with a status message and no request.
        String friendName = selectedFriendName;
        WorldSessionController.ActiveInvite activeInvite = sessionController.activeInvite();
        CompletableFuture<ChatMessageResult> inviteFuture;
        if (activeInvite != null) {
            inviteFuture = socialManager.sendWorldInvite(field_22787, friendName, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = socialManager.sendServerInvite(field_22787, friendName, server.name(), server.address());
        }

        inviteFuture.whenComplete((message, throwable) -> field_22787.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("send invite", throwable);
                return;
            }

            statusMessage = "";
            // The history is refreshed only when the returned message is addressed to the friend
            // the invite was sent to.
            if (normalizeName(friendName).equals(normalizeName(message.toPlayerName()))) {
                socialManager.getChatMessages(field_22787, friendName)
                    .whenComplete((messages, refreshThrowable) -> field_22787.execute(() -> {
                        if (refreshThrowable != null) {
                            statusMessage = formatError("refresh chat", refreshThrowable);
                            return;
                        }

                        if (normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                            chatMessages = messages;
                        }
                        sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                        rebuildWidgets();
                    }));
            }
        }));
    }

    private void joinFriend(FriendResult friend) {
        // Join order: a session id with a world address joins through the friend flow, then a
        // server address, then a join code. A world address alone only reports the friend as
        // unavailable.
        if (friend.currentWorldSessionId() != null && friend.currentWorldAddress() != null) {
            sessionController.beginJoinFriendFlow(field_22787, friend.currentWorldSessionId(), friend.playerName(), this::updateStatus);
            return;
        }
        if (friend.currentServerAddress() != null) {
            sessionController.beginJoinServerFlow(field_22787, friend.currentServerName(), friend.currentServerAddress(), this::updateStatus);
            return;
        }
        if (friend.currentWorldJoinCode() != null) {
            sessionController.beginJoinFlow(field_22787, friend.currentWorldJoinCode(), this::updateStatus);
            return;
        }
        if (friend.currentWorldAddress() != null) {
            statusMessage = "That friend is unavailable right now.";
            return;
        }

        statusMessage = "That friend is not hosting a world.";
    }

    private void unfriendSelected() {
        FriendResult selectedFriend = selectedFriend();
        if (selectedFriend == null || field_22787 == null) {
            return;
        }

        // The name is read when the request starts; selection is cleared only after the server
        // confirms, and reloadAll then rebuilds the list.
        socialManager.unfriend(field_22787, selectedFriend.playerName())
            .whenComplete((ignored, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    statusMessage = formatError("unfriend", throwable);
                    return;
                }

                selectedFriendName = "";
                chatMessages = List.of();
                statusMessage = "";
                reloadAll();
            }));
    }

    private void updateStatus(String status) {
        statusMessage = status;
    }

    private void cyclePresenceMode() {
        // The label shows whatever cyclePresenceMode returns; rebuildWidgets recreates the
        // presence button so it reads the new presenceButtonLabel.
        statusMessage = "Status set to " + socialManager.cyclePresenceMode() + ".";
        rebuildWidgets();
    }

    private boolean isPauseScreenParent() {
        // When true, rebuildWidgets omits the presence button.
        return parent instanceof class_433;
    }

    private FriendResult selectedFriend() {
        if (selectedFriendName.isBlank()) {
            return null;
        }

        // First friend whose name matches ignoring case, or null when the name is blank or no
        // longer in the list.
        return friends.stream()
            .filter(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns the name as it was clicked, or an empty string when no friend is selected.
     */
    public String viewedFriendName() {
        return selectedFriendName;
    }

    private CompletableFuture<FriendRefreshResult> loadFriendRefreshResult(List<FriendResult> friends) {
        // With no friends or no field_22787, no chat is fetched and the list comes back unsorted
        // with an empty history.
        if (field_22787 == null || friends.isEmpty()) {
            return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of(), selectedFriendName));
        }

        // One getChatMessages request per friend, all started at once; the whole refresh waits for
        // the slowest of them and fails if any fails.
        List<CompletableFuture<FriendConversation>> conversationFutures = friends.stream()
            .map(friend -> socialManager.getChatMessages(field_22787, friend.playerName())
                .thenApply(messages -> new FriendConversation(friend.playerName(), messages)))
            .toList();

        // Every future is complete once allOf finishes, so join returns without blocking.
        return CompletableFuture.allOf(conversationFutures.toArray(CompletableFuture[]::new))
            .thenApply(ignored -> conversationFutures.stream()
                .map(CompletableFuture::join)
                .toList())
            .thenApplyAsync(conversations -> {
                // This runs on the client thread, because it changes conversationSortKeysByFriend
                // and reads pendingOutgoingMessages, which the client thread also uses.
                updateConversationSortKeys(friends, conversations);
                // Sorting uses the keys just stored, so the list order and the keys come from the
                // same data.
                List<FriendResult> sortedFriends = sortFriendsByActivity(friends);
                // The selected history is taken from the conversations already fetched, so the
                // selected friend needs no separate request. The captured selectedFriendName
                // travels with the result so reloadAll can tell whether the selection changed
                // meanwhile.
                List<ChatMessageResult> selectedMessages = conversations.stream()
                    .filter(conversation -> conversation.friendName().equalsIgnoreCase(selectedFriendName))
                    .map(FriendConversation::messages)
                    .findFirst()
                    .orElse(List.of());
                return new FriendRefreshResult(sortedFriends, selectedMessages, selectedFriendName);
            }, field_22787);
    }

    private void sortFriendsByConversation(List<FriendConversation> updatedConversations) {
        // Only the passed conversations get new keys; other friends keep their earlier keys, and
        // keys for removed friends are dropped.
        updateConversationSortKeys(friends, updatedConversations);
        friends = sortFriendsByActivity(friends);
    }

    private List<FriendResult> sortFriendsByActivity(List<FriendResult> friends) {
        // Stream.sorted is stable and toList gives an unmodifiable list; ties in both activity and
        // name keep the incoming order.
        return friends.stream()
            .sorted((left, right) -> compareFriends(left, right))
            .toList();
    }

    private ConversationSortKey buildSortKey(String friendName, List<ChatMessageResult> messages) {
        // Latest of each message's dispatchAt, or createdAt when dispatchAt is blank, then
        // compared with this friend's pending outgoing messages. Example: messages at 10:00 and
        // 10:05 plus a pending one at 10:07 give 10:07, as full timestamp strings.
        String latestActivityAt = "";
        for (ChatMessageResult message : messages) {
            String messageActivityAt = firstNonBlank(message.dispatchAt(), message.createdAt());
            latestActivityAt = laterTimestamp(latestActivityAt, messageActivityAt);
        }

        latestActivityAt = laterTimestamp(latestActivityAt, latestPendingOutgoingActivityAt(friendName));
        return new ConversationSortKey(latestActivityAt);
    }

    private void updateConversationSortKeys(List<FriendResult> friends, List<FriendConversation> conversations) {
        Set<String> activeFriendNames = new HashSet<>();
        for (FriendResult friend : friends) {
            activeFriendNames.add(normalizeName(friend.playerName()));
        }

        // Removing keys before adding keeps the map limited to names in the current friend list.
        conversationSortKeysByFriend.keySet().removeIf(friendName -> !activeFriendNames.contains(friendName));
        for (FriendConversation conversation : conversations) {
            conversationSortKeysByFriend.put(
                normalizeName(conversation.friendName()),
                buildSortKey(conversation.friendName(), conversation.messages())
            );
        }
    }

    /**
     * Same dispatchAt-then-createdAt rule as buildSortKey, over pending messages whose friend name
     * matches after normalizeName; returns an empty string when there are none.
     */
    private String latestPendingOutgoingActivityAt(String friendName) {
        String normalizedFriendName = normalizeName(friendName);
        String latestActivityAt = "";
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(normalizedFriendName)) {
                continue;
            }

            latestActivityAt = laterTimestamp(
                latestActivityAt,
                firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt())
            );
        }
        return latestActivityAt;
    }

    // Timestamps are ISO-8601 strings, so lexical order is chronological order.
    private static String laterTimestamp(String current, String candidate) {
        // A blank or null candidate never replaces current, and a blank current gives way to any
        // candidate, so an empty string stands for no activity yet.
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank()) {
            return candidate;
        }
        return candidate.compareTo(current) > 0 ? candidate : current;
    }

    private int compareFriends(FriendResult left, FriendResult right) {
        // A friend with no stored key gets EMPTY, whose empty string sorts after every real
        // timestamp.
        ConversationSortKey leftKey = conversationSortKeysByFriend.getOrDefault(normalizeName(left.playerName()), ConversationSortKey.EMPTY);
        ConversationSortKey rightKey = conversationSortKeysByFriend.getOrDefault(normalizeName(right.playerName()), ConversationSortKey.EMPTY);

        // Right is compared to left, so the newest activity comes first. Example: keys at 10:05
        // and 09:00 put the 10:05 friend above.
        int activityCompare = rightKey.latestActivityAt().compareTo(leftKey.latestActivityAt());
        if (activityCompare != 0) {
            return activityCompare;
        }
        // Equal activity, including both empty, falls back to name order ignoring case.
        return left.playerName().compareToIgnoreCase(right.playerName());
    }

    private void renderChatMessages(
        class_332 graphics,
        int mouseX,
        int mouseY,
        FriendResult selectedFriend,
        int areaLeft,
        int areaTop,
        int areaRight,
        int areaBottom
    ) {
        // Bubbles sit between innerLeft and innerRight, 28 pixels in from the left and 30 from the
        // right, leaving space for heads and time labels outside each bubble.
        int innerLeft = areaLeft + CHAT_PADDING + CHAT_HEAD_SIZE + CHAT_HEAD_GAP;
        int innerRight = areaRight - CHAT_PADDING - CHAT_HEAD_SIZE - CHAT_HEAD_GAP - CHAT_HEAD_TIME_GAP;
        int innerWidth = innerRight - innerLeft;
        List<MessageBubbleLayout> layouts = new ArrayList<>();
        int contentHeight = 0;

        // Layouts are built for every message before drawing, because the scroll range needs the
        // total height.
        List<DisplayedChatMessage> displayedMessages = collectDisplayedMessages(selectedFriend);
        for (DisplayedChatMessage message : displayedMessages) {
            MessageBubbleLayout layout = buildBubbleLayout(message, innerLeft, innerRight, innerWidth);
            layouts.add(layout);
            // Each bubble adds its height plus spacing; the spacing after the last bubble is taken
            // back below. Example: bubbles of 22 and 40 give 22 + 8 + 40 + 8 - 8 = 70.
            contentHeight += layout.height() + CHAT_BUBBLE_SPACING;
        }
        if (!layouts.isEmpty()) {
            contentHeight -= CHAT_BUBBLE_SPACING;
        }

        // Viewport height is the area minus 12. Example: area 300 tall, content 800 gives a
        // chatScrollMax of 512.
        int viewportHeight = areaBottom - areaTop - 12;
        chatScrollMax = Math.max(0, contentHeight - viewportHeight);
        // Clamping here handles the history shrinking or the window resizing since the offset was
        // set.
        chatScrollOffset = clamp(chatScrollOffset, 0, chatScrollMax);

        // Messages are laid out bottom-up, newest at the bottom of the chat area.
        int currentY = areaBottom - 8 + chatScrollOffset;
        List<LinkHitbox> linkHitboxes = new ArrayList<>();
        List<InviteHitbox> inviteHitboxes = new ArrayList<>();

        // method_44379 and method_44380 are paired through try/finally so the second call runs
        // even if drawing a bubble throws.
        graphics.method_44379(areaLeft, areaTop, areaRight, areaBottom);
        try {
            // Walking from the newest layout upward, each bubble's top is the running y minus its
            // height, so the newest bubble ends 8 pixels above areaBottom when chatScrollOffset is
            // 0.
            for (int index = layouts.size() - 1; index >= 0; index--) {
                MessageBubbleLayout layout = layouts.get(index);

                currentY -= layout.height();
                int bubbleTop = currentY;
                int bubbleBottom = bubbleTop + layout.height();

                // Bubbles wholly outside the area are skipped for drawing and hitboxes but still
                // move currentY, so positions stay correct.
                if (bubbleBottom >= areaTop && bubbleTop <= areaBottom) {
                    graphics.method_25294(layout.left(), bubbleTop, layout.right(), bubbleBottom, layout.bubbleColor());
                    int contentY = bubbleTop + CHAT_BUBBLE_PADDING;

                    if (layout.media() != null) {
                        int mediaLeft = layout.left() + CHAT_BUBBLE_PADDING;
                        int mediaTop = contentY;
                        renderEmbeddedMedia(graphics, layout.media(), mediaLeft, mediaTop);
                        // Media gets a link hitbox only when its original URL formed a valid URI.
                        if (layout.media().clickUri() != null) {
                            linkHitboxes.add(new LinkHitbox(layout.media().clickUri(), mediaLeft, mediaTop, layout.media().displayWidth(), layout.media().displayHeight()));
                        }
                        // Content inside a bubble stacks in order: media, then invite card, then
                        // text lines, each with a gap only when text follows.
                        contentY += layout.media().displayHeight();
                        if (!layout.lines().isEmpty()) {
                            contentY += CHAT_MEDIA_GAP;
                        }
                    }
                    if (layout.invite() != null) {
                        int inviteLeft = layout.left() + CHAT_BUBBLE_PADDING;
                        int inviteTop = contentY;
                        renderInviteCard(graphics, layout.invite(), inviteLeft, inviteTop);
                        // Invite hitboxes copy the invite's type, join code and server fields so
                        // the click handler needs no lookup.
                        inviteHitboxes.add(new InviteHitbox(
                            layout.invite().invite().inviteType(),
                            layout.invite().invite().joinCode(),
                            layout.invite().invite().serverName(),
                            layout.invite().invite().serverAddress(),
                            inviteLeft,
                            inviteTop,
                            layout.invite().width(),
                            layout.invite().height()
                        ));
                        contentY += layout.invite().height();
                        if (!layout.lines().isEmpty()) {
                            contentY += CHAT_INVITE_GAP;
                        }
                    }

                    for (int lineIndex = 0; lineIndex < layout.lines().size(); lineIndex++) {
                        MessageLineLayout line = layout.lines().get(lineIndex);
                        int lineY = contentY + lineIndex * CHAT_LINE_HEIGHT;

                        for (RenderedSegment segment : line.segments()) {
                            int segmentX = layout.left() + CHAT_BUBBLE_PADDING + segment.xOffset();
                            // Hover is tested per link segment against the current mouse position,
                            // so a link wrapped over two lines highlights one part at a time.
                            boolean hovered = segment.uri() != null
                                && mouseX >= segmentX
                                && mouseX <= segmentX + segment.width()
                                && mouseY >= lineY
                                && mouseY <= lineY + CHAT_LINE_HEIGHT;

                            // Plain text is white; links are light blue and turn white and
                            // underlined while hovered.
                            int color = segment.uri() == null ? 0xFFFFFFFF : hovered ? 0xFFFFFFFF : 0xFFBFD8FF;
                            class_2561 segmentText = class_2561.method_43470(segment.text());
                            if (hovered) {
                                segmentText = segmentText.method_27661().method_27694(style -> style.method_30938(true));
                            }
                            graphics.method_27535(field_22793, segmentText, segmentX, lineY, color);
                            if (segment.uri() != null) {
                                linkHitboxes.add(new LinkHitbox(segment.uri(), segmentX, lineY, segment.width(), CHAT_LINE_HEIGHT));
                            }
                        }
                    }

                    // Heads go outside the bubble, right of own messages and left of others,
                    // aligned with the bubble's bottom edge.
                    if (layout.message().showHead()) {
                        int headX = layout.message().ownMessage()
                            ? layout.right() + CHAT_HEAD_GAP
                            : layout.left() - CHAT_HEAD_GAP - CHAT_HEAD_SIZE;
                        int headY = bubbleBottom - CHAT_HEAD_SIZE;
                        String timeLabel = formatChatTimestamp(layout.message().timestamp());
                        if (!timeLabel.isBlank()) {
                            // Label size is measured at full scale and halved, with a minimum of
                            // 1. Example: a 40-pixel-wide label becomes 20, centred over the
                            // 14-pixel head by starting 3 pixels to its left.
                            int scaledTimeWidth = Math.max(1, Math.round(field_22793.method_1727(timeLabel) * CHAT_HEAD_TIME_SCALE));
                            int scaledTimeHeight = Math.max(1, Math.round(field_22793.field_2000 * CHAT_HEAD_TIME_SCALE));
                            int timeX = headX + (CHAT_HEAD_SIZE - scaledTimeWidth) / 2;
                            // The label sits 2 pixels above the head but no higher than areaTop,
                            // so it isn't clipped off at the top.
                            int timeY = Math.max(areaTop, headY - scaledTimeHeight - CHAT_HEAD_TIME_GAP);
                            graphics.method_51448().pushMatrix();
                            graphics.method_51448().scale(CHAT_HEAD_TIME_SCALE, CHAT_HEAD_TIME_SCALE);
                            graphics.method_27535(
                                field_22793,
                                class_2561.method_43470(timeLabel),
                                Math.round(timeX / CHAT_HEAD_TIME_SCALE),
                                Math.round(timeY / CHAT_HEAD_TIME_SCALE),
                                0xFFB9C3D0
                            );
                            graphics.method_51448().popMatrix();
                        }
                        // resolveSkinTextures may return a default skin while a download runs; a
                        // later render picks up the downloaded one.
                        class_7532.method_52722(
                            graphics,
                            resolveSkinTextures(layout.message().senderProfileId(), layout.message().senderName()),
                            headX,
                            headY,
                            CHAT_HEAD_SIZE
                        );
                    }
                }

                // Spacing is subtracted after every bubble, drawn or not, matching the height
                // total computed above.
                currentY -= CHAT_BUBBLE_SPACING;
            }
        } finally {
            graphics.method_44380();
        }

        // Hitbox lists are replaced whole, so clicks use exactly what this render placed.
        renderedLinks = linkHitboxes;
        renderedInvites = inviteHitboxes;
        if (chatScrollMax > 0) {
            int trackTop = areaTop + 6;
            int trackBottom = areaBottom - 6;
            int trackHeight = trackBottom - trackTop;
            // Track height equals viewportHeight, so the thumb's share of the track matches the
            // visible share of content, with a minimum of 18. Example: viewport 200, content 800
            // gives thumb 50 and travel 150.
            int thumbHeight = Math.max(18, (int) ((double) viewportHeight / Math.max(contentHeight, 1) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            // The thumb is at the track's bottom when the offset is 0 and at its top at
            // chatScrollMax. Example: offset 256 of 512 with travel 150 puts the thumb top 75
            // below trackTop.
            int thumbY = trackTop + thumbTravel - (int) ((double) chatScrollOffset / chatScrollMax * thumbTravel);
            chatScrollbarState = new ScrollbarState(
                areaRight - 6,
                areaRight - 2,
                trackTop,
                trackBottom,
                thumbY,
                thumbY + thumbHeight,
                thumbHeight,
                thumbTravel
            );
            graphics.method_25294(areaRight - 5, trackTop, areaRight - 3, trackBottom, 0x33000000);
            graphics.method_25294(areaRight - 6, thumbY, areaRight - 2, thumbY + thumbHeight, 0x88FFFFFF);
        } else {
            chatScrollbarState = null;
        }
    }

    private void updateChatScrollFromMouse(double mouseY) {
        if (chatScrollbarState == null || chatScrollMax <= 0) {
            return;
        }
        // The wanted thumb top is clamped to the track so dragging past either end pins the scroll
        // at 0 or chatScrollMax.
        int thumbTop = clamp((int) Math.round(mouseY) - chatScrollbarGrabOffset, chatScrollbarState.trackTop(), chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight());
        // Inverse of the render mapping: distance from the lowest thumb position over the travel.
        // Example: travel 150 and thumb top 75 below trackTop gives 0.5, so with chatScrollMax 512
        // the offset becomes 256.
        double ratio = (double) (chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight() - thumbTop) / chatScrollbarState.thumbTravel();
        chatScrollOffset = clamp((int) Math.round(ratio * chatScrollMax), 0, chatScrollMax);
    }

    private MessageBubbleLayout buildBubbleLayout(DisplayedChatMessage message, int innerLeft, int innerRight, int innerWidth) {
        // Text wraps at innerWidth minus 64, but never narrower than 120 pixels even on small
        // screens.
        int maxTextWidth = Math.max(120, innerWidth - 64);
        List<MessageLineLayout> lines = wrapMessageSegments(message.message(), maxTextWidth);
        int longestLineWidth = lines.stream().mapToInt(MessageLineLayout::width).max().orElse(0);
        ChatMediaLayout mediaLayout = buildMediaLayout(message.media(), maxTextWidth);
        ChatInviteLayout inviteLayout = buildInviteLayout(message.invite(), maxTextWidth);
        // Bubble width fits the widest of text, media and invite card, plus padding on both sides.
        int bubbleContentWidth = Math.max(longestLineWidth,
            Math.max(
                mediaLayout == null ? 0 : mediaLayout.displayWidth(),
                inviteLayout == null ? 0 : inviteLayout.width()
            ));
        int bubbleWidth = bubbleContentWidth + CHAT_BUBBLE_PADDING * 2;
        // Own bubbles are right-aligned against innerRight; others start at innerLeft.
        int bubbleLeft = message.ownMessage()
            ? innerRight - bubbleWidth
            : innerLeft;
        int textHeight = lines.isEmpty() ? 0 : lines.size() * CHAT_LINE_HEIGHT;
        int mediaHeight = mediaLayout == null ? 0 : mediaLayout.displayHeight();
        int inviteHeight = inviteLayout == null ? 0 : inviteLayout.height();
        // Example height: two text lines and media 99 tall give 12 padding + 20 + 99 + 6 gap =
        // 137.
        int gapHeight = mediaLayout != null && textHeight > 0 ? CHAT_MEDIA_GAP : 0;
        int inviteGapHeight = inviteLayout != null && textHeight > 0 ? CHAT_INVITE_GAP : 0;
        int bubbleHeight = CHAT_BUBBLE_PADDING * 2 + textHeight + mediaHeight + inviteHeight + gapHeight + inviteGapHeight;
        // Pending messages get their own colour regardless of sender; delivered own and received
        // messages differ in shade.
        int bubbleColor = message.pending()
            ? 0xCC5E7694
            : message.ownMessage() ? 0xCC2A62B8 : 0xCC214981;
        return new MessageBubbleLayout(message, bubbleLeft, bubbleLeft + bubbleWidth, bubbleHeight, bubbleColor, lines, mediaLayout, inviteLayout);
    }

    private List<DisplayedChatMessage> collectDisplayedMessages(FriendResult selectedFriend) {
        // Fetched history comes first and pending messages are appended after, so pending bubbles
        // are always the newest at the bottom.
        List<DisplayedChatMessage> displayedMessages = new ArrayList<>(chatMessages.size() + pendingOutgoingMessages.size());

        for (ChatMessageResult message : chatMessages) {
            // A message counts as own when its sender is not the selected friend, compared
            // ignoring case; no pending flag is set for fetched messages.
            displayedMessages.add(new DisplayedChatMessage(
                message.fromPlayerName(),
                resolveDisplayedProfileId(message.fromPlayerProfileId(), message.fromPlayerName(), selectedFriend),
                stripEmbeddedMediaLink(message.message(), message.media()),
                !message.fromPlayerName().equalsIgnoreCase(selectedFriend.playerName()),
                false,
                message.media(),
                message.invite(),
                firstNonBlank(message.dispatchAt(), message.createdAt()),
                false
            ));
        }

        String normalizedFriend = normalizeName(selectedFriend.playerName());
        // Only pending messages addressed to the selected friend are shown; they are own messages
        // and keep their own pending flag.
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(normalizedFriend)) {
                continue;
            }

            displayedMessages.add(new DisplayedChatMessage(
                pendingMessage.playerName(),
                resolveDisplayedProfileId(pendingMessage.profileId(), pendingMessage.playerName(), selectedFriend),
                stripEmbeddedMediaLink(pendingMessage.message(), pendingMessage.media()),
                true,
                pendingMessage.pending(),
                pendingMessage.media(),
                pendingMessage.invite(),
                firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt()),
                false
            ));
        }

        // Only the last message of a run from the same speaker shows the head.
        List<DisplayedChatMessage> groupedMessages = new ArrayList<>(displayedMessages.size());
        for (int index = 0; index < displayedMessages.size(); index++) {
            DisplayedChatMessage current = displayedMessages.get(index);
            // The head goes on the last message of each run of one speaker. Example: A, A, B shows
            // heads on the second A and on B.
            boolean showHead = index == displayedMessages.size() - 1
                || !current.sameSpeaker(displayedMessages.get(index + 1));
            groupedMessages.add(current.withShowHead(showHead));
        }
        return groupedMessages;
    }

    private void replacePendingMessage(PendingOutgoingMessage previous, PendingOutgoingMessage updated) {
        // Replaces the first entry with the same local id; nothing happens if that entry was
        // already pruned.
        for (int index = 0; index < pendingOutgoingMessages.size(); index++) {
            if (pendingOutgoingMessages.get(index).sameMessage(previous)) {
                pendingOutgoingMessages.set(index, updated);
                return;
            }
        }
    }

    private ChatMediaLayout buildMediaLayout(ChatMediaResult media, int maxTextWidth) {
        // Without a proxy URL there is nothing to download, so the bubble has no media area at
        // all.
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank()) {
            return null;
        }

        // The texture may still be null while downloading; the placeholder size then reserves
        // space, and the bubble resizes once it loads.
        EmbeddedMediaTexture texture = resolveEmbeddedMedia(media);
        int sourceWidth = texture == null ? CHAT_MEDIA_PLACEHOLDER_WIDTH : texture.width();
        int sourceHeight = texture == null ? CHAT_MEDIA_PLACEHOLDER_HEIGHT : texture.height();
        // Example: a 400 by 300 texture fitted to 132 by 108 scales by 0.33 to 132 by 99.
        int[] scaledSize = scaleMedia(sourceWidth, sourceHeight, Math.min(maxTextWidth, CHAT_MEDIA_MAX_WIDTH), CHAT_MEDIA_MAX_HEIGHT);
        // The click target is the original URL with https added when it lacks a scheme, or null if
        // it doesn't parse.
        return new ChatMediaLayout(media, texture, scaledSize[0], scaledSize[1], safeUri(normalizeUrl(media.originalUrl())));
    }

    private ChatInviteLayout buildInviteLayout(ChatInviteResult invite, int maxTextWidth) {
        if (invite == null) {
            return null;
        }
        // Type checks are exact and case-sensitive; a world invite needs a join code and a server
        // invite an address, and anything else gets no card.
        boolean worldInvite = "world".equals(invite.inviteType())
            && invite.joinCode() != null
            && !invite.joinCode().isBlank();
        boolean serverInvite = "server".equals(invite.inviteType())
            && invite.serverAddress() != null
            && !invite.serverAddress().isBlank();
        if (!worldInvite && !serverInvite) {
            return null;
        }
        return new ChatInviteLayout(invite, Math.min(maxTextWidth, CHAT_INVITE_MAX_WIDTH), CHAT_INVITE_HEIGHT);
    }

    private void renderInviteCard(class_332 graphics, ChatInviteLayout invite, int x, int y) {
        // Dark card with a green strip 14 pixels tall along the bottom, under the join text.
        graphics.method_25294(x, y, x + invite.width(), y + invite.height(), 0x66000000);
        graphics.method_25294(x, y + invite.height() - 14, x + invite.width(), y + invite.height(), 0xAA3EA65A);
        boolean worldInvite = "world".equals(invite.invite().inviteType());
        String title = worldInvite ? "World Invite" : "Server Invite";
        // World invites show the host name, or Friend when missing; server invites show the server
        // name, or Friend Server when blank. Both are cut to 18 characters.
        String detail = worldInvite
            ? trimLine(invite.invite().hostPlayerName() == null ? "Friend" : invite.invite().hostPlayerName(), 18)
            : trimLine(invite.invite().serverName() == null || invite.invite().serverName().isBlank() ? "Friend Server" : invite.invite().serverName(), 18);
        graphics.method_27535(field_22793, class_2561.method_43470(title), x + 6, y + 6, 0xFFFFFFFF);
        graphics.method_27535(field_22793, class_2561.method_43470(detail), x + 6, y + 18, 0xFFD8E9FF);
        graphics.method_27535(field_22793, class_2561.method_43470("Click to Join"), x + 6, y + invite.height() - 11, 0xFFFFFFFF);
    }

    private void renderEmbeddedMedia(class_332 graphics, ChatMediaLayout media, int x, int y) {
        // Until the texture loads, a shaded box with centred loading text fills the reserved area.
        if (media.texture() == null) {
            graphics.method_25294(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            graphics.method_27534(field_22793, class_2561.method_43470("Loading image"), x + media.displayWidth() / 2, y + media.displayHeight() / 2 - 4, 0xFFA0A0A0);
            return;
        }

        class_2960 frameTexture = media.texture().currentFrameTexture();
        if (frameTexture == null) {
            graphics.method_25294(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            return;
        }
        // The area is clipped to the display size while the full texture is drawn scaled into it.
        graphics.method_44379(x, y, x + media.displayWidth(), y + media.displayHeight());
        try {
            // Source and texture sizes are the texture's own width and height, so the whole image
            // is stretched to displayWidth by displayHeight.
            graphics.method_25302(
                class_10799.field_56883,
                frameTexture,
                x,
                y,
                0.0F,
                0.0F,
                media.displayWidth(),
                media.displayHeight(),
                media.texture().width(),
                media.texture().height(),
                media.texture().width(),
                media.texture().height()
            );
        } finally {
            graphics.method_44380();
        }
    }

    private EmbeddedMediaTexture resolveEmbeddedMedia(ChatMediaResult media) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || field_22787 == null) {
            return null;
        }

        // Keying by the normalized original URL lets several proxy URLs for the same original
        // share one texture.
        String mediaKey = mediaCacheKey(media);
        EmbeddedMediaTexture cached = resolvedChatMedia.get(mediaKey);
        if (cached != null) {
            return cached;
        }
        // Failed media stays failed for this screen object, so no request repeats every render.
        if (failedChatMedia.contains(mediaKey)) {
            return null;
        }
        // add returns false while a fetch for this key is running, so each render until completion
        // starts nothing new.
        if (mediaFetchesInFlight.add(mediaKey)) {
            // A name-based UUID of the cache key, without dashes, so the same media always maps to
            // the same texture ids under friendmod:chat_media.
            String textureKey = UUID.nameUUIDFromBytes(mediaKey.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            // The download runs on the common pool; its completion is queued onto field_22787
            // before any state here changes.
            CompletableFuture.supplyAsync(() -> downloadEmbeddedMedia(media.proxyUrl()))
                .whenComplete((payload, throwable) -> {
                    // This check runs on the download thread; nothing is queued when field_22787
                    // is null, and the key then stays in mediaFetchesInFlight.
                    if (field_22787 == null) {
                        return;
                    }
                    field_22787.execute(() -> {
                        // The in-flight mark is cleared first, so every outcome below leaves the
                        // key either cached or failed.
                        mediaFetchesInFlight.remove(mediaKey);
                        if (throwable != null || payload == null) {
                            failedChatMedia.add(mediaKey);
                            return;
                        }

                        EmbeddedMediaTexture texture = registerEmbeddedMedia(textureKey, payload);
                        if (texture == null) {
                            failedChatMedia.add(mediaKey);
                            return;
                        }

                        resolvedChatMedia.put(mediaKey, texture);
                    });
                });
        }
        // Always null on the first request; callers draw a placeholder until a later call finds
        // the cached texture.
        return null;
    }

    private static DecodedMediaPayload downloadEmbeddedMedia(String proxyUrl) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(proxyUrl)).timeout(HTTP_TIMEOUT).GET().build();
            HttpResponse<byte[]> response = MEDIA_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Non-2xx statuses and empty bodies are treated like failures and return null.
            if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null || response.body().length == 0) {
                return null;
            }

            // GIFs are detected by content type or by the header bytes, so a GIF served under
            // another type still animates. A missing Content-Type is read as image/png.
            String contentType = response.headers().firstValue("Content-Type").orElse("image/png").toLowerCase();
            if (contentType.startsWith("image/gif") || isGifBytes(response.body())) {
                return decodeGif(response.body());
            }

            // Any other format goes through ImageIO; null means no reader understood the bytes.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.body()));
            if (image == null) {
                return null;
            }

            BufferedImage scaled = scaleBufferedImage(image, CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT);
            // A still image becomes a one-frame payload with a 100 ms duration, so it takes the
            // same path as GIFs.
            return new DecodedMediaPayload(List.of(scaled), List.of(100), scaled.getWidth(), scaled.getHeight());
        } catch (Exception exception) {
            return null;
        }
    }

    private EmbeddedMediaTexture registerEmbeddedMedia(String textureKey, DecodedMediaPayload payload) {
        try {
            // Each frame is registered as its own texture; if any step throws, the whole media
            // counts as failed.
            List<class_2960> frameTextures = new ArrayList<>(payload.frames().size());
            for (int index = 0; index < payload.frames().size(); index++) {
                int frameIndex = index;
                // Frame ids are friendmod:chat_media/ plus the texture key, an underscore and the
                // frame index, so each frame has a distinct id.
                class_2960 textureId = class_2960.method_60655("friendmod", "chat_media/" + textureKey + "_" + frameIndex);
                field_22787.method_1531().method_4616(textureId, new class_1043(
                    () -> "friendmod-chat-media-" + textureKey + "-" + frameIndex,
                    bufferedImageToNativeImage(payload.frames().get(frameIndex))
                ));
                frameTextures.add(textureId);
            }

            return new EmbeddedMediaTexture(frameTextures, payload.frameDurationsMs(), payload.width(), payload.height());
        } catch (Exception exception) {
            return null;
        }
    }

    // Composes GIF frames onto a full canvas, honouring each frame's disposal method.
    private static DecodedMediaPayload decodeGif(byte[] gifBytes) {
        // Frames are read with seeking allowed so getNumImages(true) can count them first.
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false, false);
                // A zero or negative count means nothing to show, so the GIF counts as failed.
                int frameCount = reader.getNumImages(true);
                if (frameCount <= 0) {
                    return null;
                }

                // The first frame's size is taken as the canvas size; frames are drawn at their
                // own offsets onto it.
                int canvasWidth = reader.getWidth(0);
                int canvasHeight = reader.getHeight(0);
                if (canvasWidth <= 0 || canvasHeight <= 0) {
                    return null;
                }

                List<BufferedImage> frames = new ArrayList<>(frameCount);
                List<Integer> delays = new ArrayList<>(frameCount);
                // One ARGB canvas accumulates frames, since later GIF frames often cover only part
                // of the image.
                BufferedImage composedFrame = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                Rectangle previousBounds = null;
                String previousDisposal = "none";
                BufferedImage restoreSnapshot = null;

                for (int index = 0; index < frameCount; index++) {
                    // Disposal of the previous frame happens before drawing the next: background
                    // disposal clears the previous frame's rectangle to transparent.
                    if ("restoreToBackgroundColor".equals(previousDisposal) && previousBounds != null) {
                        var graphics = composedFrame.createGraphics();
                        try {
                            graphics.setComposite(AlphaComposite.Clear);
                            graphics.fillRect(previousBounds.x, previousBounds.y, previousBounds.width, previousBounds.height);
                        } finally {
                            graphics.dispose();
                        }
                    } else if ("restoreToPrevious".equals(previousDisposal) && restoreSnapshot != null) {
                        composedFrame = copyBufferedImage(restoreSnapshot);
                    }

                    // Unreadable metadata falls back to a full-canvas frame with no disposal and
                    // 100 ms delay.
                    GifFrameMetadata metadata = readGifFrameMetadata(reader, index);
                    if (metadata == null) {
                        metadata = new GifFrameMetadata(0, 0, canvasWidth, canvasHeight, "none", 100);
                    }

                    // A frame that reads as null is skipped; the previous frame's disposal values
                    // stay for the next one.
                    BufferedImage frame = reader.read(index);
                    if (frame == null) {
                        continue;
                    }

                    // A snapshot is taken only when this frame will need restoring afterwards.
                    restoreSnapshot = "restoreToPrevious".equals(metadata.disposalMethod())
                        ? copyBufferedImage(composedFrame)
                        : null;

                    var graphics = composedFrame.createGraphics();
                    try {
                        graphics.setComposite(AlphaComposite.SrcOver);
                        // SrcOver keeps transparent parts of the frame from erasing what earlier
                        // frames drew.
                        graphics.drawImage(frame, metadata.left(), metadata.top(), null);
                    } finally {
                        graphics.dispose();
                    }

                    frames.add(scaleBufferedImage(composedFrame, CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT));
                    // Delays below 50 ms are raised to 50. Example: delayTime 2 gives 20 ms and is
                    // shown for 50.
                    delays.add(Math.max(50, metadata.delayMillis()));
                    // The rectangle is clamped to the canvas with a minimum of 1. Example: a
                    // 60-wide frame at left 70 on a 100-wide canvas gives width 30.
                    previousBounds = new Rectangle(
                        metadata.left(),
                        metadata.top(),
                        Math.max(1, Math.min(frame.getWidth(), canvasWidth - metadata.left())),
                        Math.max(1, Math.min(frame.getHeight(), canvasHeight - metadata.top()))
                    );
                    previousDisposal = metadata.disposalMethod();
                }

                if (frames.isEmpty()) {
                    return null;
                }

                BufferedImage firstFrame = frames.get(0);
                // Payload size comes from the first scaled frame.
                return new DecodedMediaPayload(frames, delays, firstFrame.getWidth(), firstFrame.getHeight());
            } finally {
                reader.dispose();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    private static GifFrameMetadata readGifFrameMetadata(ImageReader reader, int frameIndex) {
        try {
            // Reads the frame's metadata in the GIF image metadata tree format and finds the two
            // needed nodes anywhere below the root.
            Node root = reader.getImageMetadata(frameIndex).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = findChildNode(root, "ImageDescriptor");
            Node graphicControl = findChildNode(root, "GraphicControlExtension");

            int left = parseGifMetadataInt(descriptor, "imageLeftPosition", 0);
            int top = parseGifMetadataInt(descriptor, "imageTopPosition", 0);
            // Frame width and height fall back to the reader's size when the descriptor lacks
            // them.
            int width = parseGifMetadataInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
            int height = parseGifMetadataInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
            // GIF delays are stored in hundredths of a second.
            int delayMillis = parseGifMetadataInt(graphicControl, "delayTime", 10) * 10;
            // The disposal name is kept as text and compared with restoreToBackgroundColor and
            // restoreToPrevious in decodeGif.
            String disposalMethod = parseGifMetadataString(graphicControl, "disposalMethod", "none");
            return new GifFrameMetadata(left, top, width, height, disposalMethod, delayMillis);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Depth-first search that checks the node itself first, then its children in document order,
     * returning the first node with the given name.
     */
    private static Node findChildNode(Node root, String name) {
        if (root == null) {
            return null;
        }
        if (Objects.equals(root.getNodeName(), name)) {
            return root;
        }

        for (int index = 0; index < root.getChildNodes().getLength(); index++) {
            Node child = root.getChildNodes().item(index);
            Node match = findChildNode(child, name);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Falls back when the attribute is missing or not a valid integer.
     */
    private static int parseGifMetadataInt(Node node, String attributeName, int fallback) {
        String value = parseGifMetadataString(node, attributeName, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Falls back when the node or its attribute map is missing, or the attribute isn't present.
     */
    private static String parseGifMetadataString(Node node, String attributeName, String fallback) {
        if (node == null || node.getAttributes() == null) {
            return fallback;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    // Checks for the "GIF87a" or "GIF89a" header.
    private static boolean isGifBytes(byte[] bytes) {
        // Fewer than six bytes is never a GIF here.
        return bytes.length >= 6
            && bytes[0] == 'G'
            && bytes[1] == 'I'
            && bytes[2] == 'F'
            && bytes[3] == '8'
            && (bytes[4] == '7' || bytes[4] == '9')
            && bytes[5] == 'a';
    }

    /**
     * Copies pixels one by one: each ARGB value from getRGB is written through method_61941, so
     * the cost grows with width times height.
     */
    private static class_1011 bufferedImageToNativeImage(BufferedImage image) {
        class_1011 nativeImage = new class_1011(class_1011.class_1012.field_4997, image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                nativeImage.method_61941(x, y, argb);
            }
        }
        return nativeImage;
    }

    /**
     * Non-positive sizes get the placeholder size. Example: 400 by 300 into 132 by 108 takes the
     * smaller ratio, 0.33, giving 132 by 99.
     */
    private static int[] scaleMedia(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new int[]{CHAT_MEDIA_PLACEHOLDER_WIDTH, CHAT_MEDIA_PLACEHOLDER_HEIGHT};
        }
        double scale = Math.min((double) maxWidth / sourceWidth, (double) maxHeight / sourceHeight);
        // The scale never goes above 1, so small images aren't enlarged; the 24-pixel minimum on
        // each side still applies, so a 10 by 10 image becomes 24 by 24.
        scale = Math.min(scale, 1.0);
        return new int[]{
            Math.max(24, (int) Math.round(sourceWidth * scale)),
            Math.max(24, (int) Math.round(sourceHeight * scale))
        };
    }

    /**
     * Blank or missing original URL falls back to the proxy URL as the key.
     */
    private static String mediaCacheKey(ChatMediaResult media) {
        String original = media.originalUrl();
        if (original != null && !original.isBlank()) {
            return normalizeUrl(original);
        }
        return media.proxyUrl();
    }

    /**
     * This removes every occurrence of the URL that the media preview already shows, comparing
     * URLs lower-cased after the same https prefixing used for the cache key. Other links
     * stay clickable text. The text left behind has runs of spaces and tabs collapsed to one,
     * three or more newlines reduced to two, and the ends trimmed.
     */
    private static String stripEmbeddedMediaLink(String message, ChatMediaResult media) {
        if (message == null || message.isBlank() || media == null || media.originalUrl() == null || media.originalUrl().isBlank()) {
            return message;
        }

        String targetUrl = normalizeUrl(media.originalUrl()).toLowerCase();
        Matcher matcher = LINK_PATTERN.matcher(message);
        StringBuilder sanitized = new StringBuilder();
        int cursor = 0;

        // Non-matching links are skipped without moving the cursor, so they stay in the copied
        // text.
        while (matcher.find()) {
            String rawUrl = matcher.group();
            String normalizedUrl = normalizeUrl(rawUrl).toLowerCase();
            if (!normalizedUrl.equals(targetUrl)) {
                continue;
            }

            sanitized.append(message, cursor, matcher.start());
            cursor = matcher.end();
        }

        // The rest of the message after the last removed match is appended before whitespace is
        // tidied.
        sanitized.append(message.substring(cursor));
        return sanitized.toString()
            .replaceAll("[ \\t]{2,}", " ")
            .replaceAll("\\n{3,}", "\n\n")
            .trim();
    }

    /**
     * Images are always converted to ARGB first; those already within the bounds come back without
     * resizing.
     */
    private static BufferedImage scaleBufferedImage(BufferedImage image, int maxWidth, int maxHeight) {
        image = ensureArgbBufferedImage(image);
        // Example: a 200 by 150 image fits 220 by 180 and is returned unscaled.
        if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
            return image;
        }

        int[] scaled = scaleMedia(image.getWidth(), image.getHeight(), maxWidth, maxHeight);
        BufferedImage output = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_ARGB);
        var graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, scaled[0], scaled[1], null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Non-ARGB images are redrawn onto a new ARGB canvas with Src, which writes source pixels
     * including alpha directly rather than blending.
     */
    private static BufferedImage ensureArgbBufferedImage(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }

        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Always makes a new ARGB image, unlike ensureArgbBufferedImage, so later drawing on one
     * doesn't change the other.
     */
    private static BufferedImage copyBufferedImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Returns null for blank or unparsable text, so callers just skip the link.
     */
    private static URI safeUri(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return URI.create(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Greedy wrap: tokens are appended until the next one would exceed maxWidth, and each line
     * records segments with x offsets from the bubble's content edge.
     */
    private List<MessageLineLayout> wrapMessageSegments(String message, int maxWidth) {
        List<MessageLineLayout> lines = new ArrayList<>();
        List<RenderedSegment> currentSegments = new ArrayList<>();
        int currentWidth = 0;

        for (MessageToken token : tokenizeMessage(message)) {
            // A newline token ends the current line, even an empty one, so blank lines in the
            // message stay.
            if ("\n".equals(token.text())) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                continue;
            }

            // Words wider than a whole line are broken character by character.
            if (token.width() > maxWidth && !token.whitespace()) {
                for (String chunk : splitToken(token.text(), maxWidth)) {
                    MessageToken splitToken = new MessageToken(chunk, token.uri(), false, field_22793.method_1727(chunk));
                    // Each piece of a broken word starts a new line if it doesn't fit beside what
                    // is there.
                    if (currentWidth > 0 && currentWidth + splitToken.width() > maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }

                    currentSegments.add(new RenderedSegment(splitToken.text(), splitToken.uri(), currentWidth, splitToken.width()));
                    currentWidth += splitToken.width();
                    // A line that reaches maxWidth is closed at once so the next piece starts
                    // fresh.
                    if (currentWidth >= maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                }
                continue;
            }

            // Whitespace at the start of a line is dropped.
            if (token.whitespace() && currentSegments.isEmpty()) {
                continue;
            }

            // When a token overflows, the line ends; a whitespace token that caused the break is
            // dropped rather than starting the next line.
            if (currentWidth > 0 && currentWidth + token.width() > maxWidth) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                if (token.whitespace()) {
                    continue;
                }
            }

            currentSegments.add(new RenderedSegment(token.text(), token.uri(), currentWidth, token.width()));
            currentWidth += token.width();
        }

        // An empty message still yields one empty line, so the list returned here is never empty.
        if (!currentSegments.isEmpty() || lines.isEmpty()) {
            lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
        }

        return lines;
    }

    /**
     * Splits the message into link tokens, which carry a URI, and plain tokens produced by
     * addPlainTokens for the text in between.
     */
    private List<MessageToken> tokenizeMessage(String message) {
        List<MessageToken> tokens = new ArrayList<>();
        Matcher matcher = LINK_PATTERN.matcher(message);
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                addPlainTokens(tokens, message.substring(cursor, matcher.start()));
            }

            String rawUrl = matcher.group();
            // The displayed text stays as typed, while the URI gets https added when no scheme is
            // present; an unparsable link has a null URI and renders as plain text.
            tokens.add(new MessageToken(rawUrl, safeUri(normalizeUrl(rawUrl)), false, field_22793.method_1727(rawUrl)));
            cursor = matcher.end();
        }

        if (cursor < message.length()) {
            addPlainTokens(tokens, message.substring(cursor));
        }

        return tokens;
    }

    /**
     * Splits text into runs of whitespace and runs of non-whitespace, with each newline as its own
     * token. Example: two letters, two spaces, two letters, a newline, one letter gives five
     * tokens.
     */
    private void addPlainTokens(List<MessageToken> tokens, String plainText) {
        StringBuilder buffer = new StringBuilder();
        boolean whitespace = false;

        for (int index = 0; index < plainText.length(); index++) {
            char current = plainText.charAt(index);
            if (current == '\n') {
                flushToken(tokens, buffer, whitespace);
                tokens.add(new MessageToken("\n", null, false, 0));
                whitespace = false;
                continue;
            }

            boolean currentWhitespace = Character.isWhitespace(current);
            if (buffer.isEmpty()) {
                whitespace = currentWhitespace;
            } else if (whitespace != currentWhitespace) {
                flushToken(tokens, buffer, whitespace);
                whitespace = currentWhitespace;
            }

            buffer.append(current);
        }

        flushToken(tokens, buffer, whitespace);
    }

    /**
     * Width is measured once here with field_22793.method_1727 and reused by the wrapper.
     */
    private void flushToken(List<MessageToken> tokens, StringBuilder buffer, boolean whitespace) {
        if (buffer.isEmpty()) {
            return;
        }

        String text = buffer.toString();
        tokens.add(new MessageToken(text, null, whitespace, field_22793.method_1727(text)));
        buffer.setLength(0);
    }

    /**
     * Greedy split by characters: a chunk grows until adding the next character would exceed
     * maxWidth.
     */
    private List<String> splitToken(String token, int maxWidth) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int index = 0; index < token.length(); index++) {
            char currentChar = token.charAt(index);
            // The first character always goes into an empty chunk, so a character wider than
            // maxWidth still forms a chunk and the loop always advances.
            if (!current.isEmpty() && field_22793.method_1727(current.toString() + currentChar) > maxWidth) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            current.append(currentChar);
        }

        if (!current.isEmpty()) {
            chunks.add(current.toString());
        }

        return chunks;
    }

    /**
     * Same bounds as the chat area drawn in method_25394, including the 6 pixels above
     * chatAreaTop.
     */
    private boolean isWithinChatArea(double mouseX, double mouseY) {
        int rightLeft = LEFT_PANE_WIDTH + 16;
        return mouseX >= rightLeft - 4
            && mouseX <= field_22789 - 12
            && mouseY >= 52
            && mouseY <= field_22790 - 56;
    }

    // Returns the default skin right away and swaps in the downloaded skin once it arrives.
    private class_8685 resolveSkinTextures(String profileId, String playerName) {
        // The profile id is tried first; without one, a sender whose name matches the current
        // account uses that account's UUID.
        UUID profileUuid = parseProfileUuid(profileId);
        if (profileUuid == null && field_22787 != null && field_22787.method_1548() != null && playerName.equalsIgnoreCase(field_22787.method_1548().method_1676())) {
            profileUuid = field_22787.method_1548().method_44717();
        }
        // No UUID at all gives the generic default skin from class_1068.method_62620().
        if (profileUuid == null) {
            return class_1068.method_62620();
        }

        if (field_22787 == null) {
            return class_1068.method_4648(profileUuid);
        }

        UUID resolvedProfileUuid = profileUuid;
        // The key joins the UUID and the lower-cased name, so a name change for the same UUID gets
        // a separate cache entry.
        String cacheKey = resolvedProfileUuid + ":" + playerName.toLowerCase();
        class_8685 cached = resolvedSkinTextures.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // Only the first caller for a key starts a download; until it finishes, every call returns
        // the UUID-based default skin.
        if (skinFetchesInFlight.add(cacheKey)) {
            CompletableFuture.supplyAsync(() -> downloadSkinPayload(resolvedProfileUuid))
                .whenComplete((skinPayload, throwable) -> {
                    if (field_22787 == null) {
                        return;
                    }
                    field_22787.execute(() -> {
                        skinFetchesInFlight.remove(cacheKey);
                        // A failed download stores the UUID-based default skin, so the key is not
                        // fetched again.
                        class_8685 resolved = skinPayload == null
                            ? class_1068.method_4648(resolvedProfileUuid)
                            : registerDownloadedSkin(cacheKey, resolvedProfileUuid, skinPayload);
                        resolvedSkinTextures.put(cacheKey, resolved);
                    });
                });
        }
        return class_1068.method_4648(resolvedProfileUuid);
    }

    /**
     * Order: the given id, then the current account's id when the sender is the current player,
     * then the selected friend's id when the sender is that friend. Otherwise the blank or null id
     * is returned unchanged.
     */
    private String resolveDisplayedProfileId(String profileId, String senderName, FriendResult selectedFriend) {
        if (profileId != null && !profileId.isBlank()) {
            return profileId;
        }

        String currentPlayerName = currentClientPlayerName();
        if (!currentPlayerName.isBlank() && senderName.equalsIgnoreCase(currentPlayerName)) {
            return currentClientProfileId();
        }

        if (selectedFriend != null && senderName.equalsIgnoreCase(selectedFriend.playerName())) {
            return selectedFriend.playerProfileId();
        }

        return profileId;
    }

    /**
     * Returns the account UUID as 32 lower-case hex characters without dashes, or an empty string
     * when it isn't available.
     */
    private String currentClientProfileId() {
        if (field_22787 == null || field_22787.method_1548() == null || field_22787.method_1548().method_44717() == null) {
            return "";
        }
        return field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
    }

    /**
     * Empty string when the account or its name is missing, so callers can test isBlank.
     */
    private String currentClientPlayerName() {
        if (field_22787 == null || field_22787.method_1548() == null || field_22787.method_1548().method_1676() == null) {
            return "";
        }
        return field_22787.method_1548().method_1676();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Null becomes an empty string, so comparisons never throw on missing names.
     */
    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * A CompletionException with a cause is unwrapped one level, so the message shown comes from
     * the underlying failure.
     */
    static String formatError(String action, Throwable throwable) {
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
            ? throwable.getCause()
            : throwable;
        String message = root.getMessage();
        // Maps internal action keys to readable text; unknown keys are used as given.
        String actionLabel = switch (action) {
            case "refresh friends" -> "refresh friends list";
            case "load chat" -> "load chat";
            case "send chat" -> "send message";
            case "send invite" -> "send invite";
            case "refresh chat" -> "refresh chat";
            case "unfriend" -> "remove friend";
            default -> action;
        };
        if (message != null) {
            Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
            // Example: a message containing status 503 while sending chat gives Failed to send
            // message: Error 503.
            if (matcher.find()) {
                return "Failed to " + actionLabel + ": Error " + matcher.group(1);
            }

            // Otherwise line breaks become spaces and the text is cut to 64 characters; a missing
            // or blank message gives just Error.
            String trimmed = trimLine(message.replaceAll("[\\r\\n]+", " ").trim(), 64);
            if (!trimmed.isBlank()) {
                return "Failed to " + actionLabel + ": " + trimmed;
            }
        }
        return "Failed to " + actionLabel + ": Error";
    }

    /**
     * Example: a 10-character value with maxLength 5 gives its first two characters followed by
     * three dots, five characters in all.
     */
    private static String trimLine(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Values without an http or https scheme get https prepended; the check is case-sensitive.
     */
    private static String normalizeUrl(String value) {
        return value.startsWith("http://") || value.startsWith("https://") ? value : "https://" + value;
    }

    /**
     * Null and unknown statuses read as Offline; matching ignores case and surrounding spaces.
     */
    private static String formatPresenceLabel(String status) {
        return switch (normalizeName(status)) {
            case "online" -> "Online";
            case "away" -> "Away";
            case "do_not_disturb" -> "Do Not Disturb";
            default -> "Offline";
        };
    }

    private static int statusColor(String status) {
        return switch (normalizeName(status)) {
            case "online" -> 0xFFA0FFA0;
            case "away" -> 0xFFFFD966;
            case "do_not_disturb" -> 0xFFFF8B8B;
            default -> 0xFFA0A0A0;
        };
    }

    /**
     * Tries an offset date-time first, then an instant; anything unparsable gives an empty label,
     * and the time is drawn in the system time zone.
     */
    private static String formatChatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) {
            return "";
        }

        try {
            return OffsetDateTime.parse(timestamp)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
        }

        try {
            return Instant.parse(timestamp)
                .atZone(ZoneId.systemDefault())
                .format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Returns secondary when primary is null or blank, even if secondary is blank too.
     */
    private static String firstNonBlank(String primary, String secondary) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        return secondary;
    }

    /**
     * Controls whether rebuildWidgets adds the Invite button.
     */
    private boolean canSendInvite() {
        return sessionController.activeInvite() != null || currentServerInviteTarget() != null;
    }

    private ServerInviteTarget currentServerInviteTarget() {
        // No invite target while field_1687 is null or while method_1542() returns true.
        if (field_22787 == null || field_22787.field_1687 == null || field_22787.method_1542()) {
            return null;
        }

        // The entry from method_1558 is preferred, falling back to the one from
        // method_1562().method_45734().
        class_642 server = field_22787.method_1558();
        if (server == null && field_22787.method_1562() != null) {
            server = field_22787.method_1562().method_45734();
        }
        if (server != null && server.field_3761 != null && !server.field_3761.isBlank()) {
            // A connection through the friend relay is not offered as a server invite; sendInvite
            // then reports the world as unavailable.
            if (isFriendWorldRelay(server.field_3752, server.field_3761)) {
                return null;
            }
            String serverName = server.field_3752 == null || server.field_3752.isBlank()
                ? "Current Server"
                : server.field_3752;
            return new ServerInviteTarget(serverName, server.field_3761);
        }

        // Without a usable entry, the live connection's address is used under the name Current
        // Server.
        if (field_22787.method_1562() != null) {
            String address = field_22787.method_1562().method_48296().method_52909(false);
            if (address != null && !address.isBlank() && !isFriendWorldRelay("FriendMod Relay", address)) {
                return new ServerInviteTarget("Current Server", address);
            }
        }

        return null;
    }

    // Connections to a friend's hosted world go through the relay and must not be re-invited as servers.
    private boolean isFriendWorldRelay(String serverName, String serverAddress) {
        if (serverName != null && serverName.equalsIgnoreCase("FriendMod Relay")) {
            return true;
        }

        // Besides the relay name, an address equal to any friend's current world address, compared
        // trimmed and ignoring case, counts as a relay connection.
        String normalizedCurrent = normalizeAddressValue(serverAddress);
        if (normalizedCurrent.isBlank()) {
            return false;
        }

        for (FriendResult friend : friends) {
            String friendWorldAddress = normalizeAddressValue(friend.currentWorldAddress());
            if (!friendWorldAddress.isBlank() && friendWorldAddress.equalsIgnoreCase(normalizedCurrent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null becomes an empty string; spacing and case don't affect address comparisons.
     */
    private static String normalizeAddressValue(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Removes pending messages whose server id appears in the given history; entries still waiting
     * for a server id are kept.
     */
    private void pruneDeliveredPendingMessages(List<ChatMessageResult> messages) {
        pendingOutgoingMessages.removeIf(pending ->
            pending.serverMessageId() != null
                && messages.stream().anyMatch(message -> message.messageId().equals(pending.serverMessageId()))
        );
    }

    /**
     * Accepts dashed or compact forms: dashes are removed, exactly 32 characters are required, and
     * dashes are reinserted in the 8-4-4-4-12 layout before parsing.
     */
    private static UUID parseProfileUuid(String profileId) {
        if (profileId == null || profileId.isBlank()) {
            return null;
        }
        String compact = profileId.replace("-", "");
        if (compact.length() != 32) {
            return null;
        }

        String dashed = compact.substring(0, 8) + "-"
            + compact.substring(8, 12) + "-"
            + compact.substring(12, 16) + "-"
            + compact.substring(16, 20) + "-"
            + compact.substring(20);
        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Two requests: the session server profile for the compact UUID, then the skin image named in
     * its textures property. Any non-2xx status, missing field or exception returns null.
     */
    private static DownloadedSkinPayload downloadSkinPayload(UUID profileUuid) {
        try {
            String compactUuid = profileUuid.toString().replace("-", "");
            HttpRequest profileRequest = HttpRequest.newBuilder(
                    URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + compactUuid)
                ).timeout(HTTP_TIMEOUT).GET().build();

            HttpResponse<String> profileResponse = SKIN_HTTP_CLIENT.send(profileRequest, HttpResponse.BodyHandlers.ofString());
            if (profileResponse.statusCode() < 200 || profileResponse.statusCode() >= 300) {
                return null;
            }

            JsonObject root = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
            JsonArray properties = root.getAsJsonArray("properties");
            if (properties == null) {
                return null;
            }

            // The first property named textures holds Base64-encoded JSON describing the skin.
            String encodedTextures = null;
            for (int index = 0; index < properties.size(); index++) {
                JsonObject property = properties.get(index).getAsJsonObject();
                if (property.has("name") && "textures".equals(property.get("name").getAsString())) {
                    encodedTextures = property.get("value").getAsString();
                    break;
                }
            }
            if (encodedTextures == null || encodedTextures.isBlank()) {
                return null;
            }

            String decodedTextures = new String(Base64.getDecoder().decode(encodedTextures), StandardCharsets.UTF_8);
            JsonObject texturesRoot = JsonParser.parseString(decodedTextures).getAsJsonObject();
            JsonObject textures = texturesRoot.getAsJsonObject("textures");
            if (textures == null || !textures.has("SKIN")) {
                return null;
            }

            JsonObject skinObject = textures.getAsJsonObject("SKIN");
            String skinUrl = skinObject.get("url").getAsString();
            // The model name defaults to default when metadata or its model field is absent, and
            // is passed to class_7920.method_74671.
            String modelMetadata = "default";
            if (skinObject.has("metadata")) {
                JsonObject metadata = skinObject.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")) {
                    modelMetadata = metadata.get("model").getAsString();
                }
            }

            // The skin URL comes from the decoded JSON and is fetched with the same timeout and
            // client.
            HttpRequest skinRequest = HttpRequest.newBuilder(URI.create(skinUrl)).timeout(HTTP_TIMEOUT).GET().build();
            HttpResponse<byte[]> skinResponse = SKIN_HTTP_CLIENT.send(skinRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (skinResponse.statusCode() < 200 || skinResponse.statusCode() >= 300) {
                return null;
            }

            return new DownloadedSkinPayload(skinResponse.body(), class_7920.method_74671(modelMetadata));
        } catch (Exception exception) {
            return null;
        }
    }

    private class_8685 registerDownloadedSkin(String cacheKey, UUID profileUuid, DownloadedSkinPayload payload) {
        try {
            class_1011 image = class_1011.method_49277(payload.imageBytes());
            // The cache key's colon becomes an underscore in the texture path, giving
            // friendmod:chat_skin/ followed by UUID, underscore, name.
            class_2960 textureId = class_2960.method_60655("friendmod", "chat_skin/" + cacheKey.replace(':', '_'));
            field_22787.method_1531().method_4616(textureId, new class_1043(() -> "friendmod-chat-skin-" + cacheKey, image));
            // The anonymous class_12079.class_12081 returns textureId from both comp_3627 and
            // comp_3626, so both refer to the one registered texture.
            class_12079.class_12081 textureAsset = new class_12079.class_12081() {
                @Override
                public class_2960 comp_3627() {
                    return textureId;
                }

                @Override
                public class_2960 comp_3626() {
                    return textureId;
                }
            };
            return class_8685.method_74884(textureAsset, null, null, payload.model());
        } catch (Exception exception) {
            // Any failure while registering falls back to the UUID-based default skin, which the
            // caller then caches.
            return class_1068.method_4648(profileUuid);
        }
    }

    /**
     * One friend's fetched history, used both for sort keys and to pick the selected friend's
     * messages.
     */
    private record FriendConversation(String friendName, List<ChatMessageResult> messages) {
    }

    /**
     * selectedFriendName records which selection the refresh was built for, so reloadAll can
     * discard a history that no longer matches.
     */
    private record FriendRefreshResult(List<FriendResult> friends, List<ChatMessageResult> selectedChatMessages, String selectedFriendName) {
    }

    private record ConversationSortKey(String latestActivityAt) {
        /**
         * An empty timestamp, which compareFriends sorts after any real timestamp.
         */
        private static final ConversationSortKey EMPTY = new ConversationSortKey("");
    }

    /**
     * A link carries a URI and is never whitespace; newline tokens have zero width.
     */
    private record MessageToken(String text, URI uri, boolean whitespace, int width) {
    }

    /**
     * xOffset is measured from the bubble's content left edge, inside the padding.
     */
    private record RenderedSegment(String text, URI uri, int xOffset, int width) {
    }

    private record MessageLineLayout(List<RenderedSegment> segments, int width) {
    }

    private record MessageBubbleLayout(
        DisplayedChatMessage message,
        int left,
        int right,
        int height,
        int bubbleColor,
        List<MessageLineLayout> lines,
        ChatMediaLayout media,
        ChatInviteLayout invite
    ) {
    }

    private record ChatMediaLayout(
        ChatMediaResult media,
        EmbeddedMediaTexture texture,
        int displayWidth,
        int displayHeight,
        URI clickUri
    ) {
    }

    private record ServerInviteTarget(String name, String address) {
    }

    private record ChatInviteLayout(
        ChatInviteResult invite,
        int width,
        int height
    ) {
    }

    /**
     * Pixel geometry of the drawn scrollbar, kept so presses and drags can be mapped back to an
     * offset.
     */
    private record ScrollbarState(
        int left,
        int right,
        int trackTop,
        int trackBottom,
        int thumbTop,
        int thumbBottom,
        int thumbHeight,
        int thumbTravel
    ) {
        /**
         * Edges count as inside, for both the track and the thumb tests.
         */
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= trackTop && mouseY <= trackBottom;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= thumbTop && mouseY <= thumbBottom;
        }
    }

    private record LinkHitbox(URI uri, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record InviteHitbox(String inviteType, String joinCode, String serverName, String serverAddress, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * A message sent from this screen. localId identifies it locally; serverMessageId is null
     * until the server replies, and only then can pruning remove it.
     */
    private record PendingOutgoingMessage(
        String localId,
        String profileId,
        String playerName,
        String friendName,
        String message,
        boolean pending,
        ChatMediaResult media,
        ChatInviteResult invite,
        String serverMessageId,
        String createdAt,
        String dispatchAt
    ) {
        /**
         * Everything from the server replaces the local fields except identity and text; pending
         * takes the queued flag, so an unqueued message stops drawing as pending.
         */
        private PendingOutgoingMessage withServerState(
            String serverMessageId,
            ChatMediaResult media,
            ChatInviteResult invite,
            boolean queued,
            String createdAt,
            String dispatchAt
        ) {
            return new PendingOutgoingMessage(
                localId,
                profileId,
                playerName,
                friendName,
                message,
                queued,
                media,
                invite,
                serverMessageId,
                createdAt,
                dispatchAt
            );
        }

        /**
         * Identity is the local id only, so the updated copy still matches the original entry.
         */
        private boolean sameMessage(PendingOutgoingMessage other) {
            return Objects.equals(localId, other.localId);
        }
    }

    private record DisplayedChatMessage(
        String senderName,
        String senderProfileId,
        String message,
        boolean ownMessage,
        boolean pending,
        ChatMediaResult media,
        ChatInviteResult invite,
        String timestamp,
        boolean showHead
    ) {
        /**
         * Same side, same name ignoring case and surrounding spaces, and equal profile ids,
         * including both null.
         */
        private boolean sameSpeaker(DisplayedChatMessage other) {
            return ownMessage == other.ownMessage
                && normalizeName(senderName).equals(normalizeName(other.senderName))
                && Objects.equals(senderProfileId, other.senderProfileId);
        }

        /**
         * Records are immutable, so the head flag is set by copying every field.
         */
        private DisplayedChatMessage withShowHead(boolean showHead) {
            return new DisplayedChatMessage(
                senderName,
                senderProfileId,
                message,
                ownMessage,
                pending,
                media,
                invite,
                timestamp,
                showHead
            );
        }
    }

    private record DownloadedSkinPayload(byte[] imageBytes, class_7920 model) {
    }

    private record DecodedMediaPayload(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height) {
    }

    private record GifFrameMetadata(int left, int top, int width, int height, String disposalMethod, int delayMillis) {
    }

    /**
     * Frames in play order with their durations; width and height are the scaled pixel size used
     * for drawing.
     */
    private record EmbeddedMediaTexture(
        List<class_2960> frameTextures,
        List<Integer> frameDurationsMs,
        int width,
        int height
    ) {
        // Picks the animation frame for the current time, looping over the total duration.
        private class_2960 currentFrameTexture() {
            if (frameTextures.isEmpty()) {
                return null;
            }
            if (frameTextures.size() == 1 || frameDurationsMs.isEmpty()) {
                return frameTextures.get(0);
            }

            // Each duration is raised to at least 50, and a null counts as 100.
            long totalDuration = 0L;
            for (Integer duration : frameDurationsMs) {
                totalDuration += Math.max(50, duration == null ? 100 : duration);
            }
            if (totalDuration <= 0L) {
                return frameTextures.get(0);
            }

            // Position within the loop is class_156.method_658() modulo the total. Example:
            // durations 100, 100 and 200 total 400; a position of 250 passes cursors 100 and 200
            // and lands on the third frame.
            long position = class_156.method_658() % totalDuration;
            long cursor = 0L;
            for (int index = 0; index < frameTextures.size(); index++) {
                // With fewer durations than frames, the last duration is reused for the remaining
                // frames.
                cursor += Math.max(50, frameDurationsMs.get(Math.min(index, frameDurationsMs.size() - 1)));
                if (position < cursor) {
                    return frameTextures.get(index);
                }
            }
            // Reached when the frame durations add up to less than the position, which can happen
            // when there are more frames than durations.
            return frameTextures.get(frameTextures.size() - 1);
        }
    }
}
