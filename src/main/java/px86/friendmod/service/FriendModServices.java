/*
 * Builds the three services once, when the class loads, in dependency order. The backend URL is
 * read from the friendmod.backendUrl property at that moment, so the property must be set before
 * first use.
 */
package px86.friendmod.service;

/**
 * Creates the mod's one backend client, social manager and world session controller.
 */
public final class FriendModServices {
	private static final BackendClient BACKEND_CLIENT = new BackendClient(System.getProperty("friendmod.backendUrl", "http://localhost:8765"));
	private static final SocialManager SOCIAL_MANAGER = new SocialManager(BACKEND_CLIENT);
	private static final WorldSessionController WORLD_SESSION_CONTROLLER = new WorldSessionController(BACKEND_CLIENT, SOCIAL_MANAGER);

	private FriendModServices() {
	}

	public static SocialManager socialManager() {
		return SOCIAL_MANAGER;
	}

	public static WorldSessionController worldSessionController() {
		return WORLD_SESSION_CONTROLLER;
	}
}
