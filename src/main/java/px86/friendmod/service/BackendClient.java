/*
 * Builds each request against baseUri, with the JsonObject body serialized by Gson or no body at
 * all, and a bearer token when a session is passed. A 2xx reply is parsed into the type each
 * public method names, or yields null for Void. Sign-in is itself a tokenless send whose future is
 * cached in session, together with the player name it was made for. Callers get an
 * AuthenticatedSession from ensureAuthenticated and pass it to the other methods. A 401 on a
 * tokened call, or a failed sign-in, clears that cached future so the next ensureAuthenticated
 * signs in anew.
 */
package px86.friendmod.service;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * Talks JSON to the FriendMod backend. Every call returns a future; a reply outside 2xx fails it with
 * a message that holds the status code.
 */
public final class BackendClient {
	/**
	 * Gson needs the full generic type to build lists of records; List.class alone would give maps
	 * instead of record elements.
	 */
	private static final Type FRIENDS = new TypeToken<List<FriendResult>>() { }.getType();
	private static final Type FRIEND_REQUESTS = new TypeToken<List<FriendRequestResult>>() { }.getType();
	private static final Type FRIEND_WORLDS = new TypeToken<List<FriendWorldResult>>() { }.getType();
	private static final Type CHAT_MESSAGES = new TypeToken<List<ChatMessageResult>>() { }.getType();

	private final URI baseUri;
	private final HttpClient httpClient = HttpClient.newHttpClient();
	private final Gson gson = new Gson();
	/**
	 * Both are volatile because send reads session without taking the lock that
	 * ensureAuthenticated and forgetSession hold.
	 */
	private volatile String sessionPlayerName;
	private volatile CompletableFuture<AuthenticatedSession> session;

	public BackendClient(String baseUrl) {
		// The trailing slash makes URI.resolve append paths: for a base path ending in /api,
		// resolving "friends" without it would replace api instead of following it.
		this.baseUri = URI.create(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
	}

	/**
	 * Signs in once per player name; a failed sign-in, or a session the backend later refuses with
	 * 401, is dropped so the next call signs in again.
	 */
	public synchronized CompletableFuture<AuthenticatedSession> ensureAuthenticated(class_310 client) {
		class_320 minecraftSession = client == null ? null : client.method_1548();
		if (minecraftSession == null || minecraftSession.method_1676() == null || minecraftSession.method_1676().isBlank()) {
			return CompletableFuture.failedFuture(new IllegalStateException("No Minecraft session to sign in with"));
		}

		String playerName = minecraftSession.method_1676();
		// A new player name starts a fresh sign-in even if the old one is still pending; the old
		// future is just no longer handed out.
		if (this.session == null || !playerName.equals(this.sessionPlayerName)) {
			JsonObject body = new JsonObject();
			body.addProperty("playerName", playerName);
			body.addProperty("profileId", minecraftSession.method_44717() == null ? null : minecraftSession.method_44717().toString());
			CompletableFuture<AuthenticatedSession> signIn = send(null, "POST", "auth", body, AuthenticatedSession.class);
			// Both fields are set inside the lock before returning, so a second caller during the
			// sign-in gets the same pending future instead of sending a second POST.
			this.sessionPlayerName = playerName;
			this.session = signIn;
			signIn.whenComplete((auth, throwable) -> {
				if (throwable != null) {
					// Passing signIn means a failure drops only this attempt; forgetSession
					// compares by reference and leaves a newer sign-in that has since replaced it.
					forgetSession(signIn);
				}
			});
		}
		return this.session;
	}

	public CompletableFuture<Void> updatePresence(AuthenticatedSession auth, String status, String serverName, String serverAddress) {
		JsonObject body = new JsonObject();
		body.addProperty("status", status);
		body.addProperty("serverName", serverName);
		body.addProperty("serverAddress", serverAddress);
		return send(auth, "POST", "presence", body, Void.class);
	}

	public CompletableFuture<List<FriendResult>> getFriends(AuthenticatedSession auth) {
		return send(auth, "GET", "friends", null, FRIENDS);
	}

	public CompletableFuture<Void> unfriend(AuthenticatedSession auth, String friendName) {
		return send(auth, "POST", "friends/remove", playerBody(friendName), Void.class);
	}

	public CompletableFuture<List<FriendRequestResult>> getFriendRequests(AuthenticatedSession auth) {
		return send(auth, "GET", "friend-requests", null, FRIEND_REQUESTS);
	}

	public CompletableFuture<FriendRequestResult> sendFriendRequest(AuthenticatedSession auth, String friendName) {
		return send(auth, "POST", "friend-requests", playerBody(friendName), FriendRequestResult.class);
	}

	public CompletableFuture<FriendRequestResult> respondToFriendRequest(AuthenticatedSession auth, String requestId, boolean accept) {
		JsonObject body = new JsonObject();
		body.addProperty("requestId", requestId);
		body.addProperty("accept", accept);
		return send(auth, "POST", "friend-requests/respond", body, FriendRequestResult.class);
	}

	public CompletableFuture<List<FriendWorldResult>> getFriendWorlds(AuthenticatedSession auth) {
		return send(auth, "GET", "worlds", null, FRIEND_WORLDS);
	}

	/**
	 * Publishes the player's LAN-open world; the backend answers with its session id, join code and
	 * the address friends connect to.
	 */
	public CompletableFuture<FriendWorldResult> publishWorld(AuthenticatedSession auth, int lanPort) {
		JsonObject body = new JsonObject();
		body.addProperty("port", lanPort);
		return send(auth, "POST", "worlds", body, FriendWorldResult.class);
	}

	public CompletableFuture<Void> endWorld(AuthenticatedSession auth, String sessionId) {
		JsonObject body = new JsonObject();
		body.addProperty("sessionId", sessionId);
		return send(auth, "POST", "worlds/end", body, Void.class);
	}

	public CompletableFuture<List<ChatMessageResult>> getChatMessages(AuthenticatedSession auth, String friendName) {
		// URL-encoding keeps names with spaces or & intact as a single query parameter.
		return send(auth, "GET", "chat?friend=" + URLEncoder.encode(friendName, StandardCharsets.UTF_8), null, CHAT_MESSAGES);
	}

	public CompletableFuture<ChatMessageResult> sendChatMessage(AuthenticatedSession auth, String friendName, String message) {
		JsonObject body = friendBody(friendName);
		body.addProperty("message", message);
		return send(auth, "POST", "chat", body, ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendWorldInvite(AuthenticatedSession auth, String friendName, String sessionId) {
		JsonObject body = friendBody(friendName);
		body.addProperty("sessionId", sessionId);
		return send(auth, "POST", "chat/world-invite", body, ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendServerInvite(AuthenticatedSession auth, String friendName, String serverName, String serverAddress) {
		JsonObject body = friendBody(friendName);
		body.addProperty("serverName", serverName);
		body.addProperty("serverAddress", serverAddress);
		return send(auth, "POST", "chat/server-invite", body, ChatMessageResult.class);
	}

	private static JsonObject playerBody(String playerName) {
		JsonObject body = new JsonObject();
		body.addProperty("playerName", playerName);
		return body;
	}

	private static JsonObject friendBody(String friendName) {
		JsonObject body = new JsonObject();
		body.addProperty("friend", friendName);
		return body;
	}

	private synchronized void forgetSession(CompletableFuture<AuthenticatedSession> expired) {
		if (this.session == expired) {
			this.session = null;
		}
	}

	private <T> CompletableFuture<T> send(AuthenticatedSession auth, String method, String path, JsonObject body, Type resultType) {
		// Read before sending, so a 401 clears only the session current when this call began, not
		// one created while it was in flight.
		CompletableFuture<AuthenticatedSession> usedSession = this.session;
		HttpRequest.Builder request = HttpRequest.newBuilder(this.baseUri.resolve(path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(this.gson.toJson(body)));
		if (auth != null) {
			request.header("Authorization", "Bearer " + auth.token());
		}

		return this.httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
				.thenApply(response -> {
					// Only calls that carried a token drop the session; a failed tokenless sign-in
					// is handled in ensureAuthenticated.
					if (response.statusCode() == 401 && auth != null) {
						forgetSession(usedSession);
					}
					if (response.statusCode() < 200 || response.statusCode() >= 300) {
						// Thrown inside thenApply, so callers see it wrapped: join, for example,
						// throws a CompletionException whose cause holds this message with the
						// status code.
						throw new IllegalStateException("Backend answered " + response.statusCode() + " to " + method + " /" + path);
					}
					// Void results skip parsing, so endpoints whose reply body is empty still
					// succeed.
					return resultType == Void.class ? null : this.gson.fromJson(response.body(), resultType);
				});
	}

	/**
	 * Gson fills records by matching JSON keys to component names, so these names must match what
	 * the backend sends.
	 */
	public record AuthenticatedSession(String token, String playerName, String profileId) {
	}

	public record FriendResult(
			String playerName,
			String playerProfileId,
			String status,
			String currentServerName,
			String currentServerAddress,
			String currentWorldSessionId,
			String currentWorldJoinCode,
			String currentWorldAddress) {
	}

	public record FriendRequestResult(String requestId, String fromPlayerName, String toPlayerName, String status) {
	}

	public record FriendWorldResult(String sessionId, String hostPlayerName, String joinCode, String address) {
	}

	public record ChatMessageResult(
			String messageId,
			String fromPlayerName,
			String fromPlayerProfileId,
			String toPlayerName,
			String message,
			ChatMediaResult media,
			ChatInviteResult invite,
			boolean queued,
			String createdAt,
			String dispatchAt) {
	}

	public record ChatMediaResult(String originalUrl, String proxyUrl) {
	}

	public record ChatInviteResult(String inviteType, String joinCode, String hostPlayerName, String serverName, String serverAddress) {
	}
}
