package px86.friendmod.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_5250;

import px86.friendmod.service.FriendModServices;

/**
 * The client entrypoint: ticks the services and puts a Friends button on the title screen and the
 * pause menu.
 */
public final class FriendModClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Both services tick once at the end of every client tick, the social manager first.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            FriendModServices.socialManager().tick(client);
            FriendModServices.worldSessionController().tick(client);
        });

        // Only these two screen types get the button; every other screen is returned from
        // untouched.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_442) && !(screen instanceof class_433)) {
                return;
            }

            // The button starts 110 pixels left of the right edge, 10 down, 100 by 20; on a
            // 640-wide screen it starts at x 530. The current screen becomes the social screen's
            // parent.
            class_4185 friendsButton = class_4185.method_46430(friendsButtonLabel(), button -> client.method_1507(new FriendModSocialScreen(screen)))
                .method_46434(scaledWidth - 110, 10, 100, 20)
                .method_46431();
            Screens.getButtons(screen).add(friendsButton);
            // The label is refreshed every tick, so pending requests and unread chats light it up.
            ScreenEvents.afterTick(screen).register(tickedScreen -> friendsButton.method_25355(friendsButtonLabel()));
        });
    }

    // A red "* " marks the button the same way the friend rows mark unread chats.
    private static class_2561 friendsButtonLabel() {
        class_5250 label = class_2561.method_43473();
        if (FriendModServices.socialManager().hasFriendsButtonAttention()) {
            label = label.method_10852(class_2561.method_43470("* ").method_27694(style -> style.method_36139(0xFF5555)));
        }
        return label.method_10852(class_2561.method_43470("Friends"));
    }
}
