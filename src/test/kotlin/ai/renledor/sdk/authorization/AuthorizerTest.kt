/*
 * Exercises Authorizer's token handling by sending a validation body built from a blank frame. A
 * good key gets 200 with a token header, a wrong key gets 401, and a failed send renews the tokens
 * before retrying or giving up with InvalidUserKey. sendRequest fills the passed map with the
 * headers it sent, and the tests read them back.
 */
package ai.renledor.sdk.authorization

import ai.renledor.sdk.exceptions.InvalidUserKey

import java.io.File
import java.net.InetAddress
import java.util.Base64

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthorizerTest {

    private val validation = "https://api.renledor.ai/ss/validation/"
    /**
     * The basic java.util.Base64 encoder adds no line breaks, so the value can sit inside the JSON
     * string.
     */
    private val frame = Base64.getEncoder().encodeToString(File("stubs/api/blank.png").readBytes())
    private val body = """{"DataFields": {"Images": ["$frame"], "BlurValues": []}}"""

    /**
     * Runs before each test, so a test that switches to a wrong key still leaves the later ones a
     * fresh, valid session.
     */
    @Before
    fun startWithTheAccount() {
        Authorizer.initialize("stub-user-key-7f3a9c21e4b84d06", "example-client")
        Authorizer.authorize()
    }

    @Test
    fun sendsTheTokenItWasGiven() {
        val headers = mutableMapOf<String, String>()
        val response = Authorizer.sendRequest(validation, body, headers)

        assertEquals(200, response.code)
        assertNotEquals("null", headers["Authorization"])
    }

    @Test
    fun wrongUserKeyIsRefused() {
        Authorizer.initialize("wrong-key", "example-client")
        Authorizer.authorize()
        val headers = mutableMapOf<String, String>()

        assertEquals(401, Authorizer.sendRequest(validation, body, headers).code)
        // A refused authorize leaves no token, and the header then carries the text null.
        assertEquals("null", headers["Authorization"])
    }

    @Test
    fun failedSendRenewsTheTokensThenThrowsInvalidUserKey() {
        val before = mutableMapOf<String, String>()
        Authorizer.sendRequest(validation, body, before)

        // Nothing listens on port 1: every try fails, after a refresh and after a new authorize.
        assertThrows(InvalidUserKey::class.java) {
            Authorizer.sendRequest("https://api.renledor.ai:1/ss/validation/", body, mutableMapOf())
        }
        val after = mutableMapOf<String, String>()
        assertEquals(200, Authorizer.sendRequest(validation, body, after).code)
        // The tokens were renewed during the failed send, so the next request carries a different
        // one.
        assertNotEquals(before["Authorization"], after["Authorization"])
    }

    @Test
    fun failedSendIsRetriedWithTheRenewedToken() {
        val old = mutableMapOf<String, String>().also { Authorizer.sendRequest(validation, body, it) }["Authorization"]
        // The connection breaks whenever the old token is sent, so only a retry with the refreshed one gets through.
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().apply {
                    // Any other token gets MockResponse's default 200.
                    if (request.getHeader("Authorization") == old) socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST
                }
            }
            // Port 0 lets the system pick a free port, which server.url then reports.
            server.start(InetAddress.getLoopbackAddress(), 0)
            assertEquals(200, Authorizer.sendRequest(server.url("/ss/validation/").toString(), body, mutableMapOf()).code)
        }
    }
}
