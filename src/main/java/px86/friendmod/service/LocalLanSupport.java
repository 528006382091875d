/*
 * Publishes the integrated server's world on a free local port unless it is already published, and
 * returns the port in use. ensureLanOpen reuses a positive existing port; otherwise it gets a port
 * from findAvailablePort and asks the server to publish on it.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;

final class LocalLanSupport {
	private LocalLanSupport() {
	}

	static int ensureLanOpen(class_310 client, class_1132 integratedServer) throws IOException {
		int currentPort = integratedServer.method_3756();
		if (currentPort > 0) {
			return currentPort;
		}

		int lanPort = findAvailablePort();
		// Without field_1761, a fixed fallback game mode is passed instead.
		class_1934 gameMode = client.field_1761 != null ? client.field_1761.method_2920() : class_1934.field_9215;
		boolean opened = integratedServer.method_3763(gameMode, false, lanPort);
		if (!opened) {
			throw new IOException("Minecraft refused to publish the world to LAN");
		}
		return lanPort;
	}

	private static int findAvailablePort() throws IOException {
		// Port 0 lets the operating system choose a free port, and the try-with-resources closes
		// the socket so the port is released before the server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
