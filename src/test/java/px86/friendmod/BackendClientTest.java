/*
 * Checks the session cache against a real HTTP backend. Two ensureAuthenticated calls return the
 * same session. After the backend restarts on the same port, the old token gets a 401 that fails
 * the call, and the next sign-in yields a new token that works.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_320;

import px86.friendmod.service.BackendClient;
import px86.friendmod.standin.BackendStandIn;

class BackendClientTest {
    @Test
    void sessionIsReusedUntilTheBackendRefusesIt() throws Exception {
        // Port 0 lets the backend pick a free port, which is reused below so the restarted backend
        // answers at the same URL.
        BackendStandIn firstBackend = BackendStandIn.start(0);
        int port = firstBackend.port();
        BackendClient backendClient = new BackendClient("http://127.0.0.1:" + port);
        class_310 client = new class_310(new class_320("Gil", UUID.randomUUID()), 640, 360);
        BackendClient.AuthenticatedSession session = backendClient.ensureAuthenticated(client).join();
        // assertSame rather than equals: the cached future must hand back the very same object.
        assertSame(session, backendClient.ensureAuthenticated(client).join());

        // A restarted backend knows no token: the 401 drops the session and the next call signs in again.
        firstBackend.stop();
        BackendStandIn secondBackend = BackendStandIn.start(port);
        CompletionException refused = assertThrows(CompletionException.class, () -> backendClient.getFriends(session).join());
        assertTrue(refused.getCause().getMessage().contains("401"));
        BackendClient.AuthenticatedSession renewed = backendClient.ensureAuthenticated(client).join();
        assertNotEquals(session.token(), renewed.token());
        assertTrue(backendClient.getFriends(renewed).join().isEmpty());
        secondBackend.stop();
    }
}
