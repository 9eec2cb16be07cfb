package app.bramp.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: the server screen signs in, shows the server's errors, goes back and signs out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(Bound(server, signIn = false)).around(compose)

    private fun connect(name: String?, address: String, key: String) {
        name?.let { compose.onNodeWithText("Name, e.g. Home").performTextReplacement(it) }
        compose.onNodeWithText("Address, e.g.", substring = true).performTextReplacement(address)
        compose.onNodeWithText("Device key (bk_…)").performTextReplacement(key)
        compose.tapOn("Connect")
    }

    @Test
    fun connectsShowsErrorsGoesBackAndSignsOut() {
        // Signed out, the server screen comes first; a bad key gets the server's own message.
        connect("Den", server.url.removePrefix("http://") + "/", "bad-key")
        compose.showing("Invalid API key")
        assertNull(Subsonic.saved(app()))
        // A bare host:port is made an address; Connect pings, saves and opens the tabs.
        connect(null, server.url.removePrefix("http://") + "/", "test-key")
        compose.showing("Playlists")
        assertEquals("stub-server 0.1", Subsonic.saved(app())!!.ping())
        // From the tabs: a wrong address shows the server's answer, a good one connects and saves.
        compose.tapOn("⚙ Den")
        connect(null, server.url + "/nowhere", "other-key")
        compose.showing("The server answered HTTP 404")
        connect("Study", server.url, "other-key")
        compose.showing("Connected (stub-server 0.1)")
        assertEquals("Study", Subsonic.name(app()))
        compose.tapOn("Back")
        compose.showing("⚙ Study")
        compose.onNodeWithText("Home").assertExists()
        // Sign out forgets the server and goes back to the server screen.
        compose.tapOn("⚙ Study")
        compose.tapOn("Sign out")
        compose.showing("Connect")
        assertEquals(0, compose.seen("Playlists"))
        assertNull(Subsonic.saved(app()))
        assertEquals("Server", Subsonic.name(app()))
    }
}
