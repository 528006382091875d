/*
 * Drives presence and chat polling against a BackendClient from repeated tick calls, and wraps
 * each single backend operation so that it authenticates first. tick resends presence when the
 * status or server changes, or when the refresh interval passes. On a separate interval it polls
 * friend requests, the friend list and every friend's conversation. In-flight flags keep each poll
 * from overlapping itself, and a failure pushes that poll's next attempt back. New incoming
 * messages are found by comparing against a last-seen message ID per normalized friend name, which
 * turns into unread marks and toasts. The chosen presence mode is kept in a properties file in the
 * loader's config directory.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_642;

import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendNotificationToast;

public final class SocialManager {
	/**
	 * Presence is resent at least this often even when nothing changed; after a failed send, the
	 * next attempt waits for the backoff instead.
	 */
	private static final long PRESENCE_REFRESH_MILLIS = 15_000L;
	private static final long PRESENCE_FAILURE_BACKOFF_MILLIS = 60_000L;
	/**
	 * Chat is polled this often; after a failed poll, the next one waits for the chat backoff.
	 */
	private static final long CHAT_REFRESH_MILLIS = 3_000L;
	private static final long CHAT_FAILURE_BACKOFF_MILLIS = 15_000L;
	private static final Path SETTINGS_PATH = FabricLoader.getInstance().getConfigDir().resolve("friendmod-social.properties");
	private static final String PRESENCE_MODE_KEY = "presence_mode";

	private final BackendClient backendClient;
	/**
	 * The empty initial value differs from every status resolveEffectiveStatus returns, so the
	 * first eligible tick always sends presence.
	 */
	private volatile String lastPresenceStatus = "";
	private volatile String lastPresenceServerName;
	private volatile String lastPresenceServerAddress;
	private volatile long lastPresenceAt;
	/**
	 * Zero means an attempt may happen now; it is pushed into the future only by a failed presence
	 * send.
	 */
	private volatile long nextPresenceAttemptAt;
	private volatile boolean presenceUpdateInFlight;
	private volatile long lastChatRefreshAt;
	private volatile long nextChatRefreshAttemptAt;
	private volatile boolean chatRefreshInFlight;
	/**
	 * Keyed by normalizeName output and guarded by locking the map itself, because async callbacks
	 * and the caller's thread both write to it.
	 */
	private final Map<String, String> lastIncomingMessageIdByFriend;
	/**
	 * Normalized names of friends with unannounced-as-read messages, guarded by locking the set
	 * itself.
	 */
	private final Set<String> unreadFriendNames;
	private volatile PresenceMode presenceMode;
	private volatile int pendingFriendRequestCount;
	/**
	 * Stays false until one full chat poll succeeds; while false, conversations only record
	 * baselines and produce no unread marks or toasts.
	 */
	private volatile boolean chatStateInitialized;

	public SocialManager(BackendClient backendClient) {
		this.backendClient = backendClient;
		this.lastIncomingMessageIdByFriend = new HashMap<>();
		this.unreadFriendNames = new HashSet<>();
		this.presenceMode = loadPresenceMode();
	}

	/**
	 * Both requests are fire-and-forget; only their callbacks change the timing and in-flight
	 * fields, and nothing happens until a non-blank player name exists.
	 */
	public void tick(class_310 client) {
		String playerName = resolvePlayerName(client);
		if (playerName == null) {
			return;
		}

		long now = System.currentTimeMillis();
		if (now >= this.nextPresenceAttemptAt) {
			String desiredStatus = this.presenceMode.resolveEffectiveStatus(client);
			// When the status is offline, the server name and address are sent as null.
			String currentServerName = "offline".equals(desiredStatus) ? null : normalizeServerValue(currentServerName(client));
			String currentServerAddress = "offline".equals(desiredStatus) ? null : normalizeServerValue(currentServerAddress(client));
			boolean serverChanged =
					!Objects.equals(currentServerName, this.lastPresenceServerName)
							|| !Objects.equals(currentServerAddress, this.lastPresenceServerAddress);
			// Example: with the same status and server, a tick 10 s after the last send does
			// nothing, while a tick at 15 s resends.
			if (!this.presenceUpdateInFlight
					&& (!desiredStatus.equals(this.lastPresenceStatus)
					|| serverChanged
					|| now - this.lastPresenceAt >= PRESENCE_REFRESH_MILLIS)) {
				// The stamp and the flag are set before the request, so ticks during the call
				// neither start a second send nor measure from an older time.
				this.lastPresenceAt = now;
				this.presenceUpdateInFlight = true;

				this.backendClient.ensureAuthenticated(client)
						.thenCompose(auth -> this.backendClient.updatePresence(auth, desiredStatus, currentServerName, currentServerAddress))
						.thenRun(() -> {
							// The last-sent values change only on success, so after a failure the
							// next comparison is still against what the backend last accepted.
							this.lastPresenceStatus = desiredStatus;
							this.lastPresenceServerName = currentServerName;
							this.lastPresenceServerAddress = currentServerAddress;
							this.nextPresenceAttemptAt = 0L;
						})
						.whenComplete((ignored, throwable) -> {
							if (throwable != null) {
								// A failure delays the next attempt by 60 s from completion; the
								// success path had already reset it to zero.
								this.nextPresenceAttemptAt = System.currentTimeMillis() + PRESENCE_FAILURE_BACKOFF_MILLIS;
							}
							this.presenceUpdateInFlight = false;
						});
			}
		}

		// Until the first poll fully succeeds, the 3 s interval is bypassed, though the in-flight
		// flag and the failure backoff still apply.
		if (!this.chatRefreshInFlight
				&& now >= this.nextChatRefreshAttemptAt
				&& (now - this.lastChatRefreshAt >= CHAT_REFRESH_MILLIS || !this.chatStateInitialized)) {
			this.chatRefreshInFlight = true;
			this.lastChatRefreshAt = now;
			this.backendClient.ensureAuthenticated(client)
					.thenCompose(auth -> this.backendClient.getFriendRequests(auth)
							.thenCompose(requests -> {
								// This count feeds hasFriendsButtonAttention.
								this.pendingFriendRequestCount = requests.size();
								return this.backendClient.getFriends(auth);
							})
							.thenCompose(friends -> pollIncomingMessages(client, auth, friends)))
					.whenComplete((ignored, throwable) -> client.execute(() -> {
						if (throwable != null) {
							this.nextChatRefreshAttemptAt = System.currentTimeMillis() + CHAT_FAILURE_BACKOFF_MILLIS;
						} else {
							this.nextChatRefreshAttemptAt = 0L;
						}
						this.chatRefreshInFlight = false;
					}));
		}
	}

	public CompletableFuture<BackendClient.AuthenticatedSession> ensureAuthenticated(class_310 client) {
		return this.backendClient.ensureAuthenticated(client);
	}

	/**
	 * Each wrapper from here on resolves a session with ensureAuthenticated and passes it to a
	 * single backend call, so an authentication failure fails the returned future.
	 */
	public CompletableFuture<List<BackendClient.FriendResult>> getFriends(class_310 client) {
		return ensureAuthenticated(client)
				.thenCompose(this.backendClient::getFriends);
	}

	public CompletableFuture<Void> unfriend(class_310 client, String friendName) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.unfriend(auth, friendName));
	}

	public CompletableFuture<BackendClient.FriendRequestResult> sendFriendRequest(class_310 client, String friendName) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.sendFriendRequest(auth, friendName));
	}

	public CompletableFuture<List<BackendClient.FriendRequestResult>> getFriendRequests(class_310 client) {
		return ensureAuthenticated(client)
				.thenCompose(this.backendClient::getFriendRequests);
	}

	public CompletableFuture<BackendClient.FriendRequestResult> respondToFriendRequest(class_310 client, String requestId, boolean accept) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.respondToFriendRequest(auth, requestId, accept));
	}

	public CompletableFuture<List<BackendClient.FriendWorldResult>> getFriendWorlds(class_310 client) {
		return ensureAuthenticated(client)
				.thenCompose(this.backendClient::getFriendWorlds);
	}

	public CompletableFuture<List<BackendClient.ChatMessageResult>> getChatMessages(class_310 client, String friendName) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.getChatMessages(auth, friendName));
	}

	/**
	 * A successful send clears the friend's unread mark, because replying counts as reading; the
	 * invite senders below do the same.
	 */
	public CompletableFuture<BackendClient.ChatMessageResult> sendChatMessage(class_310 client, String friendName, String message) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.sendChatMessage(auth, friendName, message))
				.thenApply(result -> {
					markResponded(friendName);
					return result;
				});
	}

	public CompletableFuture<BackendClient.ChatMessageResult> sendWorldInvite(class_310 client, String friendName, String sessionId) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.sendWorldInvite(auth, friendName, sessionId))
				.thenApply(result -> {
					markResponded(friendName);
					return result;
				});
	}

	public CompletableFuture<BackendClient.ChatMessageResult> sendServerInvite(class_310 client, String friendName, String serverName, String serverAddress) {
		return ensureAuthenticated(client)
				.thenCompose(auth -> this.backendClient.sendServerInvite(auth, friendName, serverName, serverAddress))
				.thenApply(result -> {
					markResponded(friendName);
					return result;
				});
	}

	/**
	 * Only the unread mark is cleared; the last-seen message ID is left as the poller set it.
	 */
	public void markChatRead(String friendName) {
		synchronized (this.unreadFriendNames) {
			this.unreadFriendNames.remove(normalizeName(friendName));
		}
	}

	/**
	 * Also moves the baseline to the newest message from this friend in the given list, so later
	 * polls report only messages after it.
	 */
	public void markConversationRead(String friendName, List<BackendClient.ChatMessageResult> messages) {
		String normalizedFriend = normalizeName(friendName);
		BackendClient.ChatMessageResult latestIncoming = latestIncomingMessage(friendName, messages);
		if (latestIncoming != null) {
			synchronized (this.lastIncomingMessageIdByFriend) {
				this.lastIncomingMessageIdByFriend.put(normalizedFriend, latestIncoming.messageId());
			}
		}

		synchronized (this.unreadFriendNames) {
			this.unreadFriendNames.remove(normalizedFriend);
		}
	}

	public void markResponded(String friendName) {
		markChatRead(friendName);
	}

	public boolean hasUnreadMessages(String friendName) {
		synchronized (this.unreadFriendNames) {
			return this.unreadFriendNames.contains(normalizeName(friendName));
		}
	}

	/**
	 * True when any friend request is pending or any friend has unread messages.
	 */
	public boolean hasFriendsButtonAttention() {
		synchronized (this.unreadFriendNames) {
			return this.pendingFriendRequestCount > 0 || !this.unreadFriendNames.isEmpty();
		}
	}

	public PresenceMode currentPresenceMode() {
		return this.presenceMode;
	}

	public class_2561 presenceButtonLabel() {
		return class_2561.method_43470("Status: " + this.presenceMode.buttonLabel());
	}

	/**
	 * Steps to the next mode in declaration order and wraps around; DO_NOT_DISTURB at ordinal 4
	 * gives (4 + 1) % 5 = 0, which is AUTO. Zeroing both timers makes the next tick send the new
	 * status at once.
	 */
	public String cyclePresenceMode() {
		PresenceMode[] modes = PresenceMode.values();
		PresenceMode nextMode = modes[(this.presenceMode.ordinal() + 1) % modes.length];
		this.presenceMode = nextMode;
		savePresenceMode(nextMode);
		this.nextPresenceAttemptAt = 0L;
		this.lastPresenceAt = 0L;
		return nextMode.displayLabel();
	}

	/**
	 * Null for a missing client, a missing method_1548 result or a blank name, so tick skips all
	 * polling in those cases.
	 */
	public String resolvePlayerName(class_310 client) {
		if (client == null || client.method_1548() == null) {
			return null;
		}

		String username = client.method_1548().method_1676();
		if (username == null || username.isBlank()) {
			return null;
		}

		return username;
	}

	private static String currentServerName(class_310 client) {
		class_642 server = currentServer(client);
		if (server == null || server.field_3752 == null || server.field_3752.isBlank()) {
			return null;
		}
		return server.field_3752;
	}

	private static String currentServerAddress(class_310 client) {
		class_642 server = currentServer(client);
		if (server == null || server.field_3761 == null || server.field_3761.isBlank()) {
			return null;
		}
		return server.field_3761;
	}

	/**
	 * Null when field_1687 is null or method_1542 is true, which makes the server name and address
	 * null in tick.
	 */
	private static class_642 currentServer(class_310 client) {
		if (client == null || client.field_1687 == null || client.method_1542()) {
			return null;
		}

		return client.method_1558();
	}

	/**
	 * Blank becomes null, so an entry with "  " and one with no value compare equal in tick's
	 * serverChanged check.
	 */
	private static String normalizeServerValue(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * All conversations are fetched in parallel, and initialization is set only after every fetch
	 * succeeds. If one fetch fails, the next poll stays in baseline mode, although successful
	 * fetches have already updated their baselines.
	 */
	private CompletableFuture<Void> pollIncomingMessages(class_310 client, BackendClient.AuthenticatedSession auth, List<BackendClient.FriendResult> friends) {
		// With no friends there is nothing to baseline, so the state counts as initialized
		// straight away.
		if (friends.isEmpty()) {
			this.chatStateInitialized = true;
			return CompletableFuture.completedFuture(null);
		}

		List<CompletableFuture<Void>> tasks = new ArrayList<>();
		for (BackendClient.FriendResult friend : friends) {
			tasks.add(this.backendClient.getChatMessages(auth, friend.playerName())
					.thenAccept(messages -> handleConversationUpdate(client, friend.playerName(), messages)));
		}

		return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new))
				.thenRun(() -> this.chatStateInitialized = true);
	}

	private void handleConversationUpdate(class_310 client, String friendName, List<BackendClient.ChatMessageResult> messages) {
		BackendClient.ChatMessageResult latestIncoming = latestIncomingMessage(friendName, messages);
		if (latestIncoming == null) {
			return;
		}

		String normalizedFriend = normalizeName(friendName);
		String previousMessageId;
		synchronized (this.lastIncomingMessageIdByFriend) {
			// put both stores the new baseline and returns the previous ID under one lock, so two
			// overlapping updates cannot read the same previous ID.
			previousMessageId = this.lastIncomingMessageIdByFriend.put(normalizedFriend, latestIncoming.messageId());
		}

		// The first poll only records a baseline; existing messages are not announced.
		if (!this.chatStateInitialized) {
			return;
		}

		List<BackendClient.ChatMessageResult> newIncomingMessages = collectNewIncomingMessages(friendName, messages, previousMessageId);
		if (newIncomingMessages.isEmpty()) {
			return;
		}

		// The screen check, the unread mark and the toasts run on the client thread.
		client.execute(() -> {
			// If the open screen shows this friend's conversation, the new messages count as read
			// at once.
			if (isViewingFriendConversation(client.field_1755, friendName)) {
				markChatRead(friendName);
				return;
			}

			synchronized (this.unreadFriendNames) {
				this.unreadFriendNames.add(normalizedFriend);
			}

			// Do Not Disturb still records the unread mark but shows no toasts.
			if (this.presenceMode == PresenceMode.DO_NOT_DISTURB) {
				return;
			}

			for (BackendClient.ChatMessageResult newIncomingMessage : newIncomingMessages) {
				showIncomingMessageToast(client, friendName, newIncomingMessage);
			}
		});
	}

	/**
	 * Walks from the end, so it returns the last message in list order whose sender matches the
	 * friend case-insensitively, or null if there is none.
	 */
	private static BackendClient.ChatMessageResult latestIncomingMessage(String friendName, List<BackendClient.ChatMessageResult> messages) {
		for (int index = messages.size() - 1; index >= 0; index--) {
			BackendClient.ChatMessageResult message = messages.get(index);
			if (message.fromPlayerName().equalsIgnoreCase(friendName)) {
				return message;
			}
		}
		return null;
	}

	// Returns the friend's messages that follow the previously seen one; nothing if that one is no longer listed.
	private static List<BackendClient.ChatMessageResult> collectNewIncomingMessages(String friendName, List<BackendClient.ChatMessageResult> messages, String previousMessageId) {
		List<BackendClient.ChatMessageResult> incomingMessages = new ArrayList<>();
		for (BackendClient.ChatMessageResult message : messages) {
			if (message.fromPlayerName().equalsIgnoreCase(friendName)) {
				incomingMessages.add(message);
			}
		}

		if (incomingMessages.isEmpty()) {
			return List.of();
		}

		// With no previous ID (a friend first seen after initialization), every message from the
		// friend counts as new.
		if (previousMessageId == null || previousMessageId.isBlank()) {
			return incomingMessages;
		}

		// Example: with incoming IDs a, b, c, a previous ID of b returns [c], and a previous ID of
		// c returns nothing.
		for (int index = 0; index < incomingMessages.size(); index++) {
			if (previousMessageId.equals(incomingMessages.get(index).messageId())) {
				if (index + 1 >= incomingMessages.size()) {
					return List.of();
				}
				return incomingMessages.subList(index + 1, incomingMessages.size());
			}
		}

		return List.of();
	}

	/**
	 * Only FriendModSocialScreen can match, and it matches when its viewed friend equals this name
	 * ignoring case.
	 */
	private static boolean isViewingFriendConversation(class_437 screen, String friendName) {
		if (screen instanceof FriendModSocialScreen socialScreen) {
			String viewedFriend = socialScreen.viewedFriendName();
			return viewedFriend != null && viewedFriend.equalsIgnoreCase(friendName);
		}

		return false;
	}

	/**
	 * Invites get a fixed preview; otherwise newlines become spaces and a null body becomes empty.
	 */
	private static void showIncomingMessageToast(class_310 client, String friendName, BackendClient.ChatMessageResult message) {
		String preview;
		if (message.invite() != null) {
			preview = friendName + " invited you";
		} else {
			preview = message.message() == null ? "" : message.message().replace('\n', ' ').trim();
		}

		// A 100-character preview becomes its first 77 characters plus "...", 80 in total; an
		// 80-character preview stays as it is.
		if (preview.length() > 80) {
			preview = preview.substring(0, 77) + "...";
		}

		client.method_1566().method_1999(new FriendNotificationToast(class_2561.method_43470(friendName), class_2561.method_43470(preview)));
	}

	/**
	 * Null maps to the empty string, and trimming plus lowercasing makes " Alex" and "alex" share
	 * one key.
	 */
	private static String normalizeName(String value) {
		return value == null ? "" : value.trim().toLowerCase();
	}

	/**
	 * Returns AUTO when the file is missing, cannot be read, or holds no usable value.
	 */
	private static PresenceMode loadPresenceMode() {
		if (!Files.exists(SETTINGS_PATH)) {
			return PresenceMode.AUTO;
		}

		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(SETTINGS_PATH)) {
			properties.load(input);
			return PresenceMode.fromStoredValue(properties.getProperty(PRESENCE_MODE_KEY));
		} catch (IOException exception) {
			return PresenceMode.AUTO;
		}
	}

	/**
	 * Rewrites the whole file with only this key. Write errors are ignored, so the in-memory mode
	 * still changes but will not persist.
	 */
	private static void savePresenceMode(PresenceMode mode) {
		Properties properties = new Properties();
		properties.setProperty(PRESENCE_MODE_KEY, mode.name());
		try {
			Files.createDirectories(SETTINGS_PATH.getParent());
			try (OutputStream output = Files.newOutputStream(SETTINGS_PATH)) {
				properties.store(output, "FriendMod social settings");
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Declaration order sets the cycle order in cyclePresenceMode. buttonLabel goes on the status
	 * button, and displayLabel is what a cycle returns.
	 */
	public enum PresenceMode {
		AUTO("Auto", "Auto"),
		ONLINE("Online", "Online"),
		AWAY("Away", "Away"),
		INVISIBLE("Invisible", "Invisible"),
		DO_NOT_DISTURB("DND", "Do Not Disturb");

		private final String buttonLabel;
		private final String displayLabel;

		PresenceMode(String buttonLabel, String displayLabel) {
			this.buttonLabel = buttonLabel;
			this.displayLabel = displayLabel;
		}

		public String buttonLabel() {
			return this.buttonLabel;
		}

		public String displayLabel() {
			return this.displayLabel;
		}

		/**
		 * Matches the stored name ignoring case and surrounding spaces; an unknown name falls back
		 * to AUTO.
		 */
		private static PresenceMode fromStoredValue(String value) {
			if (value == null || value.isBlank()) {
				return AUTO;
			}

			try {
				return PresenceMode.valueOf(value.trim().toUpperCase());
			} catch (IllegalArgumentException exception) {
				return AUTO;
			}
		}

		/**
		 * Maps the mode to the status string sent to the backend. AUTO gives "online" only when
		 * client is non-null and method_1569 is true, and "away" otherwise. INVISIBLE gives
		 * "offline", which also drops the server details in tick.
		 */
		private String resolveEffectiveStatus(class_310 client) {
			return switch (this) {
				case AUTO -> client != null && client.method_1569() ? "online" : "away";
				case ONLINE -> "online";
				case AWAY -> "away";
				case INVISIBLE -> "offline";
				case DO_NOT_DISTURB -> "do_not_disturb";
			};
		}
	}
}
