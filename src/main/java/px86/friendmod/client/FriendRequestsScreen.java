/*
 * Keeps the loaded request list and rebuilds every widget from it: each request gets an Accept and
 * a Decline button in a 24-pixel row starting at REQUEST_LIST_TOP, and method_25394 draws the
 * sender's name in the matching row. method_25426 first builds the widgets from the current list,
 * then starts an async reload that rebuilds them when the list arrives. Backend replies finish on
 * other threads, so each callback hops onto field_22787's executor before it touches screen state.
 * Outcomes and errors go to statusMessage, which is drawn along the bottom edge.
 */
package px86.friendmod.client;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import px86.friendmod.service.BackendClient.FriendRequestResult;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

/**
 * Lists the incoming friend requests with Accept and Decline, and sends a request to a player by name.
 */
public final class FriendRequestsScreen extends class_437 {
    /**
     * Row i sits at REQUEST_LIST_TOP + i * 24, so the third request (index 2) has its buttons at y
     * 118 and its name drawn at y 124.
     */
    private static final int REQUEST_LIST_TOP = 70;

    private final class_437 parent;
    private final SocialManager socialManager = FriendModServices.socialManager();

    private class_342 nameField;
    private List<FriendRequestResult> requests = List.of();
    /**
     * Carries the typed name across rebuilds and is cleared after a successful send.
     */
    private String pendingName = "";
    private String statusMessage = "";

    public FriendRequestsScreen(class_437 parent) {
        super(class_2561.method_43470("Friend Requests"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        rebuildWidgets();
        reloadRequests();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // method_1507 is called on field_22787, so while it is null closing leaves this screen in
        // place.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_52752(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_27535(field_22793, field_22785, 168, 16, 0xFFFFD966);
        if (requests.isEmpty()) {
            graphics.method_27535(field_22793, class_2561.method_43470("No friend requests."), 14, REQUEST_LIST_TOP + 6, 0xFFA0A0A0);
        }
        // Uses the same row origin as the buttons in rebuildWidgets, shifted down 6 so the name
        // lines up beside them.
        for (int index = 0; index < requests.size(); index++) {
            graphics.method_27535(field_22793, class_2561.method_43470(requests.get(index).fromPlayerName()), 14, REQUEST_LIST_TOP + index * 24 + 6, 0xFFFFFFFF);
        }
        if (!statusMessage.isBlank()) {
            graphics.method_27535(field_22793, class_2561.method_43470(statusMessage), 14, field_22790 - 18, 0xFFFFFFFF);
        }
    }

    // The typed name survives the rebuild, as the chat text does on the friends screen.
    private void rebuildWidgets() {
        if (nameField != null) {
            // The current text is read before anything else, because nameField is replaced by a
            // new widget below.
            pendingName = nameField.method_1882();
        }

        method_37067();

        method_37063(
            class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(12, 10, 144, 20)
                .method_46431()
        );

        nameField = method_37063(new class_342(field_22793, 12, 40, 144, 20, class_2561.method_43470("Player name")));
        nameField.method_1880(16);
        nameField.method_1852(pendingName);
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Send Request"), button -> sendRequest())
                .method_46434(162, 40, 90, 20)
                .method_46431()
        );

        // Each lambda captures its own request, so a button keeps answering the request it was
        // built for.
        for (int index = 0; index < requests.size(); index++) {
            FriendRequestResult request = requests.get(index);
            int rowY = REQUEST_LIST_TOP + index * 24;
            method_37063(
                class_4185.method_46430(class_2561.method_43470("Accept"), button -> respond(request, true))
                    .method_46434(162, rowY, 60, 20)
                    .method_46431()
            );
            method_37063(
                class_4185.method_46430(class_2561.method_43470("Decline"), button -> respond(request, false))
                    .method_46434(226, rowY, 60, 20)
                    .method_46431()
            );
        }
    }

    private void reloadRequests() {
        if (field_22787 == null) {
            return;
        }

        // The list is replaced only on success; on failure the old rows stay and only the status
        // line changes.
        socialManager.getFriendRequests(field_22787)
            .whenComplete((loaded, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    statusMessage = FriendModSocialScreen.formatError("load requests", throwable);
                    return;
                }

                requests = loaded;
                rebuildWidgets();
            }));
    }

    private void sendRequest() {
        // Trimmed, so a name made only of spaces counts as empty and triggers no backend call.
        String playerName = nameField.method_1882().trim();
        if (playerName.isEmpty()) {
            statusMessage = "Type a player name first.";
            return;
        }

        socialManager.sendFriendRequest(field_22787, playerName)
            .whenComplete((request, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    statusMessage = FriendModSocialScreen.formatError("send request", throwable);
                    return;
                }

                // Clearing pendingName as well keeps a later rebuild from bringing the sent name
                // back.
                pendingName = "";
                nameField.method_1852("");
                statusMessage = "Friend request sent to " + playerName + ".";
            }));
    }

    private void respond(FriendRequestResult request, boolean accept) {
        socialManager.respondToFriendRequest(field_22787, request.requestId(), accept)
            .whenComplete((ignored, throwable) -> field_22787.execute(() -> {
                if (throwable != null) {
                    statusMessage = FriendModSocialScreen.formatError(accept ? "accept request" : "decline request", throwable);
                    return;
                }

                statusMessage = (accept ? "You are now friends with " : "Declined the request from ") + request.fromPlayerName() + ".";
                // Reloads instead of dropping the row locally, so the list matches what the
                // backend now holds; the reload also rebuilds the buttons.
                reloadRequests();
            }));
    }
}
