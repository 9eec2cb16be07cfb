/*
 * Checks the star toggle on an album page's song rows and in the player against the stub server's
 * starred list. It then checks that a star the server fails on shows its old state again. The
 * failure comes from stopping the stub and holding its port with a bare socket that accepts the
 * request and closes it unanswered.
 */
package app.bramp.android

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 9: the star on a song row and in the player; a star the server does not take turns back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class FavoritesTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    private fun star(title: String) =
        compose.onNode(hasContentDescription("Star") and hasAnyAncestor(hasText(title, substring = true)))

    /**
     * Sorted, so the order in which the server lists starred songs does not matter to the
     * comparisons.
     */
    private fun starred() = server.api().starred().map { it.id }.sorted()

    @Test
    fun starRowAndPlayerRevertWhenRefused() = with(compose) {
        press("Albums"); press("Northern Lights")
        uiUntil { seen("Snowmelt") == 1 }
        star("Harbour Light").performClick()
        star("Snowmelt").performClick()
        star("Harbour Light").assert(hasText("★"))
        // Snowmelt shows the empty star after one tap, so it was starred before; the wait below
        // expects only s1 left on the server.
        star("Snowmelt").assert(hasText("☆"))
        uiUntil { starred() == listOf("s1") }

        queueAndOpen("Northern Lights", "Polar Night")
        onNodeWithContentDescription("Star").performClick()
        uiUntil { starred() == listOf("s1", "s3") }
        onNodeWithContentDescription("Star").assert(hasText("★"))
        activity.onBackPressedDispatcher.onBackPressed()

        // The server takes the request but fails it: the row's star turns back.
        server.after()
        // reuseAddress lets the port the stub just freed be bound again, and the timeout limits
        // the accept below to 20 seconds.
        val held = ServerSocket().apply { reuseAddress = true; soTimeout = 20_000 }
        held.bind(InetSocketAddress("127.0.0.1", URI(server.url).port))
        star("Harbour Light").performClick()
        // The star shows the new state at once, before the request has any answer.
        star("Harbour Light").assert(hasText("☆"))
        held.accept().close()
        held.close()
        uiUntil { runCatching { star("Harbour Light").assert(hasText("★")) }.isSuccess }
    }
}
