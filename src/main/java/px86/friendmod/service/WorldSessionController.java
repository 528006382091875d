/*
 * tick runs every client tick and drives publishing. While there is an integrated server it opens
 * the world to LAN, signs in, publishes the port and stores the returned session id in
 * activeInvite; with no integrated server it ends any stored session. publishInFlight and
 * nextPublishAttemptAt keep ticks from starting overlapping or over-frequent attempts. The join
 * methods either pick a world from the backend's friend list or take a server address directly,
 * then hand off to connect, reporting progress through the caller's statusSink.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_638;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Publishes the player's single-player world to friends while it is open, and joins friends' worlds
 * and servers.
 */
public final class WorldSessionController {
	private static final long PUBLISH_FAILURE_BACKOFF_MILLIS = 60_000L;
	// The screen keeps connections under this name out of server invites.
	private static final String RELAY_SERVER_NAME = "FriendMod Relay";

	private final BackendClient backendClient;
	private final SocialManager socialManager;
	/**
	 * Non-null means a published session is live, which stops further publishing; it is set only
	 * on the client thread.
	 */
	private volatile ActiveInvite activeInvite;
	private volatile boolean publishInFlight;
	private volatile long nextPublishAttemptAt;

	public WorldSessionController(BackendClient backendClient, SocialManager socialManager) {
		this.backendClient = backendClient;
		this.socialManager = socialManager;
	}

	public ActiveInvite activeInvite() {
		return this.activeInvite;
	}

	/**
	 * While a single-player world is open it is opened to LAN and published once; when the world is
	 * left the published session is ended. A failure waits 60 seconds before the next try.
	 */
	public void tick(class_310 client) {
		class_1132 integratedServer = client.method_1542() ? client.method_1576() : null;
		if (integratedServer == null) {
			// Leaving the world clears the back-off, so the next world opened is published on its
			// first tick.
			this.nextPublishAttemptAt = 0L;
			ActiveInvite endedInvite = this.activeInvite;
			if (endedInvite != null) {
				// Cleared before the end call so later ticks don't send it again; the end
				// request's outcome is not awaited.
				this.activeInvite = null;
				this.socialManager.ensureAuthenticated(client)
						.thenCompose(auth -> this.backendClient.endWorld(auth, endedInvite.sessionId()));
			}
			return;
		}

		long now = System.currentTimeMillis();
		// Example: after a failure at 10 000 ms, every tick returns here until 70 000 ms.
		if (this.activeInvite != null || this.publishInFlight || now < this.nextPublishAttemptAt) {
			return;
		}

		int lanPort;
		try {
			lanPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
		} catch (IOException exception) {
			this.nextPublishAttemptAt = now + PUBLISH_FAILURE_BACKOFF_MILLIS;
			return;
		}

		// Set before the async chain, so ticks that run before the reply arrives do not publish a
		// second time.
		this.publishInFlight = true;
		this.socialManager.ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.publishWorld(auth, lanPort))
				.whenComplete((world, throwable) -> client.execute(() -> {
					this.publishInFlight = false;
					if (throwable != null) {
						this.nextPublishAttemptAt = System.currentTimeMillis() + PUBLISH_FAILURE_BACKOFF_MILLIS;
					} else {
						this.activeInvite = new ActiveInvite(world.sessionId());
					}
				}));
	}

	public void beginJoinFlow(class_310 client, String joinCode, Consumer<String> statusSink) {
		// Join codes match without regard to case, while friend sessions match by exact id.
		joinListedWorld(client, world -> joinCode.equalsIgnoreCase(world.joinCode()), statusSink);
	}

	public void beginJoinFriendFlow(class_310 client, String sessionId, String playerName, Consumer<String> statusSink) {
		statusSink.accept("Looking for " + playerName + "'s world...");
		joinListedWorld(client, world -> sessionId.equals(world.sessionId()), statusSink);
	}

	public void beginJoinServerFlow(class_310 client, String serverName, String serverAddress, Consumer<String> statusSink) {
		connect(client, serverName, serverAddress, statusSink);
	}

	private void joinListedWorld(class_310 client, Predicate<BackendClient.FriendWorldResult> match, Consumer<String> statusSink) {
		this.socialManager.getFriendWorlds(client)
				.whenComplete((worlds, throwable) -> client.execute(() -> {
					if (throwable != null) {
						statusSink.accept("Failed to find the world: " + rootMessage(throwable));
						return;
					}

					BackendClient.FriendWorldResult world = worlds.stream()
							.filter(candidate -> candidate.address() != null && match.test(candidate))
							.findFirst()
							.orElse(null);
					if (world == null) {
						statusSink.accept("That world is unavailable right now");
						return;
					}
					connect(client, RELAY_SERVER_NAME, world.address(), statusSink);
				}));
	}

	/**
	 * The current world is left first, then the client connects to the target as a server entry.
	 */
	private static void connect(class_310 client, String serverName, String serverAddress, Consumer<String> statusSink) {
		statusSink.accept("Connecting to " + serverAddress + "...");
		if (client.field_1687 != null) {
			client.method_73360(class_638.field_61021);
		}
		class_642 serverEntry = new class_642(serverName, serverAddress, class_642.class_8678.field_45611);
		class_412.method_36877(client.field_1755, client, class_639.method_2950(serverAddress), serverEntry, false, null);
	}

	private static String rootMessage(Throwable throwable) {
		// Unwraps a single level, which reaches the original error when a CompletionException has
		// wrapped it once.
		Throwable root = throwable.getCause() != null ? throwable.getCause() : throwable;
		return String.valueOf(root.getMessage());
	}

	public record ActiveInvite(String sessionId) {
	}
}
