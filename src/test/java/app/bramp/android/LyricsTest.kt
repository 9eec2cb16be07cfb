/*
 * Tests the lyrics screen for Harbour Light queued alone. The highlighted line should follow
 * playback, a tapped line should seek, timing corrections should reach both the server and the
 * device store, and kept lyrics should show offline. PacedAudioTrack makes the playback head
 * advance with the clock, so lines are sung in time. The second test reports wrong lyrics and
 * expects both stores to lose them.
 */
package app.bramp.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 13: the lyrics screen of Harbour Light (s1: synced, from LRCLIB), queued alone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp", shadows = [PacedAudioTrack::class])
class LyricsTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    private fun openLyrics() = compose.run { queueAndOpen("Northern Lights", "Harbour Light"); press("Lyrics") }

    private val lines = listOf("Light on the harbour", "Boats coming home", "Ropes on the water", "Nobody alone")

    /** The line drawn larger than the others shown, the one being sung; null when none is. */
    private fun sung(): String? {
        // Pairs each shown copy of the four lines with its font size, read from the text layout
        // that the GetTextLayoutResult action fills in.
        val sizes = lines.flatMap { line ->
            compose.onAllNodesWithText(line).fetchSemanticsNodes().map { node ->
                val layout = mutableListOf<TextLayoutResult>()
                node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
                line to layout[0].layoutInput.style.fontSize.value
            }
        }
        val top = sizes.maxOfOrNull { it.second }
        // Null when no line is shown or when two copies share the largest size, so a tie never
        // counts as sung.
        return sizes.singleOrNull { it.second == top }?.first
    }

    @Test
    fun followsSeeksNudgesAndWorksOffline() = with(compose) {
        openLyrics()
        onNodeWithContentDescription("Play or pause").performClick()
        uiUntil { sung() == "Light on the harbour" }
        uiUntil { sung() == "Boats coming home" }
        // A tapped line is seeked to.
        press("Light on the harbour")
        // A position under 2 s shows the tap seeked back to the first line instead of playback
        // carrying on.
        uiUntil { bound.service.player.currentPosition < 2_000 && sung() == "Light on the harbour" }
        onNodeWithContentDescription("Play or pause").performClick()
        uiUntil { !bound.service.player.playWhenReady }

        // The three taps are expected to net a correction shown as -0.5 s and stored as -500 under
        // brampUserOffset, on the server and in LyricsStore.
        press("Earlier"); press("Later"); press("Later")
        uiUntil { seen("-0.5 s") == 1 }
        uiUntil { server.api().lyricsJson("s1")?.optLong("brampUserOffset") == -500L }
        assertEquals(-500L, LyricsStore.load(app(), "s1")?.optLong("brampUserOffset"))

        // Offline, the screen opened again shows the kept lyrics with the correction.
        press("Close")
        // Stops the stub process, so from here the screen can only show what the device kept.
        server.after()
        press("Lyrics")
        uiUntil { seen("Light on the harbour") == 1 && seen("-0.5 s") == 1 }
    }

    @Test
    fun wrongLyricsReportsAndRefetches() = with(compose) {
        openLyrics()
        press("Wrong lyrics?")
        uiUntil { seen("No lyrics for this song") == 1 }
        assertNull(server.api().lyricsJson("s1"))
        assertNull(LyricsStore.load(app(), "s1"))
    }
}
