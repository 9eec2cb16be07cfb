package app.bramp.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Job 8: making, filling, trimming, renaming and deleting playlists from the playlist page.
 *  Native graphics: with the legacy text measuring, a text field in a dialog never lets Compose idle. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaylistEditTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    private fun songs(id: String) = server.api().playlistSongs(id).map { it.id }

    @Test
    fun createAddRemoveRenameDelete() = with(compose) {
        press("Playlists"); press("Road trip")
        // ⋮ 0 is the playlist's menu; ⋮ 1.. are its songs' (s1, s6, s1, s9).
        press("⋮", 2); press("Add to playlist…")
        onNode(hasSetTextAction()).performTextInput("Drive home")
        press("Create")
        uiUntil { server.api().playlists().any { it.name == "Drive home" } }
        assertEquals(listOf("s6"), songs(server.api().playlists().single { it.name == "Drive home" }.id))
        uiUntil { ShadowToast.getTextOfLatestToast() == "Created \"Drive home\" with 1 song" }

        press("⋮", 1); press("Add to playlist…"); press("Quiet")
        uiUntil { songs("p2") == listOf("s3", "s11", "s1") }
        press("⋮", 0); press("Add all to playlist…"); press("Quiet")
        uiUntil { songs("p2") == listOf("s3", "s11", "s1", "s1", "s6", "s1", "s9") }

        // The second s1 goes, the first stays; the page loads again.
        press("⋮", 3); press("Remove from this playlist")
        uiUntil { songs("p1") == listOf("s1", "s6", "s9") }
        uiUntil { seen("3 songs · 0:31") > 0 }

        press("⋮", 0); press("Rename…")
        onNode(hasSetTextAction()).performTextReplacement("Long drive")
        press("Rename")
        uiUntil { server.api().playlist("p1").first == "Long drive" }
        uiUntil { seen("Long drive") > 0 }

        press("⋮", 0); press("Delete playlist"); press("Delete")
        uiUntil { server.api().playlists().none { it.id == "p1" } }
        // Back on the Playlists tab, loaded again.
        uiUntil { seen("Quiet") > 0 }
        assertEquals(0, seen("Long drive"))
    }
}
