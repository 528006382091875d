// Stand-in for the mod's backend service, which can't be had here: the same JSON calls over the JDK's HTTP
// server, with players, friends, requests, presence, chat and hosted worlds kept in memory. Sign-in trusts
// the name it is given.
// Usage: BackendStandIn <port>
package px86.friendmod.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendStandIn {
	private static final Pattern IMAGE_LINK = Pattern.compile("(https?://|www\\.)\\S+\\.(png|gif|jpe?g)(?=\\s|$)", Pattern.CASE_INSENSITIVE);
	// Fixed-width UTC times, so that their text order is their time order.
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String JOIN_CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Player> playersByName = new HashMap<>();
	private final Map<String, Player> playersByToken = new HashMap<>();
	private final Map<String, FriendRequest> pendingRequests = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final Map<String, HostedWorld> worldsByHost = new HashMap<>();

	private BackendStandIn(int port) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static void main(String[] args) throws IOException {
		BackendStandIn backend = start(Integer.parseInt(args[0]));
		System.out.println("Backend stand-in listening on port " + backend.port());
	}

	public static BackendStandIn start(int port) throws IOException {
		return new BackendStandIn(port);
	}

	public int port() {
		return this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			JsonElement parsed = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
			synchronized (this) {
				reply = route(exchange, body);
			}
		} catch (Refusal refusal) {
			reply = new Reply(refusal.status, Map.of("error", refusal.getMessage()));
		} catch (RuntimeException exception) {
			reply = new Reply(400, Map.of("error", String.valueOf(exception.getMessage())));
		}

		byte[] bytes = reply.body() == null ? new byte[0] : this.gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	private Reply route(HttpExchange exchange, JsonObject body) {
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		if (call.equals("POST /auth")) {
			return signIn(body);
		}

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Player player = authorization == null ? null : this.playersByToken.get(authorization.replaceFirst("^Bearer ", ""));
		if (player == null) {
			throw new Refusal(401, "Sign in first");
		}

		return switch (call) {
			case "POST /presence" -> {
				player.status = text(body, "status");
				player.serverName = text(body, "serverName");
				player.serverAddress = text(body, "serverAddress");
				yield new Reply(204, null);
			}
			case "GET /friends" -> new Reply(200, player.friends.stream().map(name -> friendView(this.playersByName.get(name))).toList());
			case "POST /friends/remove" -> {
				Player friend = friendOf(player, text(body, "playerName"));
				player.friends.remove(key(friend.name));
				friend.friends.remove(key(player.name));
				yield new Reply(204, null);
			}
			case "GET /friend-requests" -> new Reply(200, this.pendingRequests.values().stream()
					.filter(request -> request.to == player)
					.map(FriendRequest::view)
					.toList());
			case "POST /friend-requests" -> new Reply(200, requestFriend(player, text(body, "playerName")).view());
			case "POST /friend-requests/respond" -> {
				FriendRequest request = this.pendingRequests.get(text(body, "requestId"));
				if (request == null || request.to != player) {
					throw new Refusal(404, "No such friend request");
				}
				this.pendingRequests.remove(request.id);
				boolean accept = body.has("accept") && body.get("accept").getAsBoolean();
				if (accept) {
					request.from.friends.add(key(player.name));
					player.friends.add(key(request.from.name));
				}
				request.status = accept ? "accepted" : "declined";
				yield new Reply(200, request.view());
			}
			case "GET /worlds" -> new Reply(200, player.friends.stream()
					.map(this.worldsByHost::get)
					.filter(world -> world != null)
					.map(HostedWorld::view)
					.toList());
			case "POST /worlds" -> {
				InetAddress remote = exchange.getRemoteAddress().getAddress();
				String host = remote instanceof Inet6Address ? "[" + remote.getHostAddress() + "]" : remote.getHostAddress();
				HostedWorld world = new HostedWorld(UUID.randomUUID().toString(), newJoinCode(), player, host + ":" + body.get("port").getAsInt());
				this.worldsByHost.put(key(player.name), world);
				yield new Reply(200, world.view());
			}
			case "POST /worlds/end" -> {
				hostedWorld(player, text(body, "sessionId"));
				this.worldsByHost.remove(key(player.name));
				yield new Reply(204, null);
			}
			case "GET /chat" -> {
				Player friend = friendOf(player, URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^friend=", ""), StandardCharsets.UTF_8));
				yield new Reply(200, this.messages.stream()
						.filter(message -> message.from == player && message.to == friend || message.from == friend && message.to == player)
						.map(Message::view)
						.toList());
			}
			case "POST /chat" -> {
				Player friend = friendOf(player, text(body, "friend"));
				String message = text(body, "message");
				if (message == null || message.isBlank()) {
					throw new Refusal(400, "Empty message");
				}
				yield new Reply(200, addMessage(player, friend, message, mediaOf(message), null).view());
			}
			case "POST /chat/world-invite" -> {
				Player friend = friendOf(player, text(body, "friend"));
				HostedWorld world = hostedWorld(player, text(body, "sessionId"));
				yield new Reply(200, addMessage(player, friend, "", null, fields("inviteType", "world", "joinCode", world.joinCode, "hostPlayerName", player.name)).view());
			}
			case "POST /chat/server-invite" -> {
				Player friend = friendOf(player, text(body, "friend"));
				String serverAddress = text(body, "serverAddress");
				if (serverAddress == null || serverAddress.isBlank()) {
					throw new Refusal(400, "No server address");
				}
				yield new Reply(200, addMessage(player, friend, "", null, fields("inviteType", "server", "serverName", text(body, "serverName"), "serverAddress", serverAddress)).view());
			}
			default -> throw new Refusal(404, "No such call");
		};
	}

	// A player exists once signed in; each sign-in gets a new token.
	private Reply signIn(JsonObject body) {
		String name = text(body, "playerName");
		if (name == null || name.isBlank()) {
			throw new Refusal(400, "No player name");
		}
		Player player = this.playersByName.computeIfAbsent(key(name), ignored -> new Player(name));
		player.profileId = text(body, "profileId");
		String token = UUID.randomUUID().toString();
		this.playersByToken.put(token, player);
		return new Reply(200, fields("token", token, "playerName", player.name, "profileId", player.profileId));
	}

	private FriendRequest requestFriend(Player player, String name) {
		Player target = name == null ? null : this.playersByName.get(key(name));
		if (target == null) {
			throw new Refusal(404, "Unknown player");
		}
		if (target == player) {
			throw new Refusal(400, "You cannot befriend yourself");
		}
		if (player.friends.contains(key(target.name))) {
			throw new Refusal(409, "Already friends");
		}
		for (FriendRequest request : this.pendingRequests.values()) {
			if (request.from == player && request.to == target || request.from == target && request.to == player) {
				throw new Refusal(409, "A request is already pending");
			}
		}
		FriendRequest request = new FriendRequest(UUID.randomUUID().toString(), player, target);
		this.pendingRequests.put(request.id, request);
		return request;
	}

	private Player friendOf(Player player, String name) {
		Player friend = name == null ? null : this.playersByName.get(key(name));
		if (friend == null) {
			throw new Refusal(404, "Unknown player");
		}
		if (!player.friends.contains(key(friend.name))) {
			throw new Refusal(403, "Not friends with " + friend.name);
		}
		return friend;
	}

	private HostedWorld hostedWorld(Player host, String sessionId) {
		HostedWorld world = this.worldsByHost.get(key(host.name));
		if (world == null || !world.sessionId.equals(sessionId)) {
			throw new Refusal(404, "That world is not hosted");
		}
		return world;
	}

	private Message addMessage(Player from, Player to, String text, Map<String, Object> media, Map<String, Object> invite) {
		Message message = new Message(UUID.randomUUID().toString(), from, to, text, media, invite, TIME_FORMAT.format(Instant.now()));
		this.messages.add(message);
		return message;
	}

	// A link to a picture is proxied as itself, with https:// added where it has no scheme.
	private static Map<String, Object> mediaOf(String message) {
		Matcher matcher = IMAGE_LINK.matcher(message);
		if (!matcher.find()) {
			return null;
		}
		String link = matcher.group();
		return fields("originalUrl", link, "proxyUrl", link.toLowerCase().startsWith("http") ? link : "https://" + link);
	}

	private String newJoinCode() {
		StringBuilder code = new StringBuilder();
		for (int index = 0; index < 6; index++) {
			code.append(JOIN_CODE_LETTERS.charAt(this.random.nextInt(JOIN_CODE_LETTERS.length())));
		}
		return code.toString();
	}

	private Map<String, Object> friendView(Player friend) {
		HostedWorld world = this.worldsByHost.get(key(friend.name));
		return fields(
				"playerName", friend.name,
				"playerProfileId", friend.profileId,
				"status", friend.status == null ? "offline" : friend.status,
				"currentServerName", friend.serverName,
				"currentServerAddress", friend.serverAddress,
				"currentWorldSessionId", world == null ? null : world.sessionId,
				"currentWorldJoinCode", world == null ? null : world.joinCode,
				"currentWorldAddress", world == null ? null : world.address);
	}

	private static String key(String name) {
		return name.trim().toLowerCase();
	}

	private static String text(JsonObject body, String name) {
		JsonElement value = body.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	// Null values are left out of the JSON.
	private static Map<String, Object> fields(Object... namesAndValues) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int index = 0; index < namesAndValues.length; index += 2) {
			if (namesAndValues[index + 1] != null) {
				fields.put((String) namesAndValues[index], namesAndValues[index + 1]);
			}
		}
		return fields;
	}

	private static final class Player {
		private final String name;
		private final Set<String> friends = new TreeSet<>();
		private String profileId;
		private String status;
		private String serverName;
		private String serverAddress;

		private Player(String name) {
			this.name = name;
		}
	}

	private static final class FriendRequest {
		private final String id;
		private final Player from;
		private final Player to;
		private String status = "pending";

		private FriendRequest(String id, Player from, Player to) {
			this.id = id;
			this.from = from;
			this.to = to;
		}

		private Map<String, Object> view() {
			return fields("requestId", this.id, "fromPlayerName", this.from.name, "toPlayerName", this.to.name, "status", this.status);
		}
	}

	private record HostedWorld(String sessionId, String joinCode, Player host, String address) {
		private Map<String, Object> view() {
			return fields("sessionId", this.sessionId, "hostPlayerName", this.host.name, "joinCode", this.joinCode, "address", this.address);
		}
	}

	private record Message(String id, Player from, Player to, String text, Map<String, Object> media, Map<String, Object> invite, String createdAt) {
		private Map<String, Object> view() {
			return fields(
					"messageId", this.id,
					"fromPlayerName", this.from.name,
					"fromPlayerProfileId", this.from.profileId,
					"toPlayerName", this.to.name,
					"message", this.text,
					"media", this.media,
					"invite", this.invite,
					"queued", false,
					"createdAt", this.createdAt);
		}
	}

	private record Reply(int status, Object body) {
	}

	private static final class Refusal extends RuntimeException {
		private final int status;

		private Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
