/*
 * Checks ApiClient.verifySession against local HTTP servers. One is the SignInServer stub, the
 * other a bare HttpServer. The session is kept in AppSettings, which each test initialises first.
 * ServiceHosts.signInServerUrl is pointed at the current server before any call. Three outcomes
 * are covered: an accepted token updates the user, an unreachable server keeps the session, and a
 * rejection clears it.
 */
package com.galbelia.app.services.api.client

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ServiceHosts
import com.galbelia.stubs.SignInServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // Runs the main-thread work that the state writes scheduled (Compose's snapshot notices):
    // dropped half-done at the test's end, it would leave later tests' activities never idle.
    @After
    fun settle() = ShadowLooper.idleMainLooper()

    @Test
    fun verifySessionRefreshesAnAcceptedTokenKeepsItOnANetworkErrorAndClearsARejectedOne() = runBlocking {
        AppSettings.init(context)
        // Because of use, the server is closed at the end of the block. The next verify then meets
        // a closed port.
        SignInServer().use { server ->
            ServiceHosts.signInServerUrl = server.url
            val body = JSONObject(mapOf("email" to "ada@example.org", "password" to "engine1", "firstName" to "Ada", "lastName" to "Lovelace"))
            // The token comes from signing up at this server, so this server knows it.
            val token = JSONObject(ApiClient.post("/api/auth/signup", body)).getString("token")
            // Only the first name is stored. The assertion below expects verify to fill in the
            // full name and initials from the server's reply.
            AppSettings.saveAuthSession(context, token, "ada@example.org", "Ada", "")
            assertTrue(ApiClient.verifySession(context))
            assertEquals("Ada Lovelace" to "AL", AppSettings.userName to AppSettings.userInitials)
        }
        // The server is gone: a network error keeps the session.
        assertFalse(ApiClient.verifySession(context))
        assertTrue(AppSettings.isLoggedIn)
        // A server that does not know the token rejects it: the session is cleared.
        SignInServer().use { server ->
            ServiceHosts.signInServerUrl = server.url
            assertFalse(ApiClient.verifySession(context))
            assertFalse(AppSettings.isLoggedIn)
            assertNull(AppSettings.authToken)
        }
    }

    @Test
    fun verifySessionClearsASessionRejectedWithABareStatus() = runBlocking {
        AppSettings.init(context)
        AppSettings.saveAuthSession(context, "old-token", "ada@example.org", "Ada", "")
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A response length of -1 sends the 401 with no body.
        server.createContext("/api/auth/me") { it.sendResponseHeaders(401, -1); it.close() }
        server.start()
        try {
            ServiceHosts.signInServerUrl = "http://127.0.0.1:${server.address.port}"
            assertFalse(ApiClient.verifySession(context))
            assertFalse(AppSettings.isLoggedIn)
            assertNull(AppSettings.authToken)
        } finally {
            // Runs in finally, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }
}
