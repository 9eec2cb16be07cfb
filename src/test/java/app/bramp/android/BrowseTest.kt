package app.bramp.android

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 3, 4 and 5: the Home tab, the other tabs and their pages, and playing from them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp", shadows = [PacedAudioTrack::class])
class BrowseTest {
    private val server = StubServer()
    private val app = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(app).around(compose)

    @Test
    fun homeRailsRowsAndFailedRecent() {
        for (label in listOf("RECENTLY PLAYED", "NEWEST", "MOST PLAYED", "RANDOM", "PLAYLISTS", "Road trip", "ARTISTS", "Cobalt Drift")) {
            compose.showing(label)
        }
        // Played albums (al1, al3) stand in the recent and most played rails, every album in newest and random.
        assertEquals(4, compose.seen("Northern Lights"))
        assertEquals(2, compose.seen("Deep Water"))
        compose.onNodeWithText("2 albums").assertExists()
        // With the server gone, only the failed recent rail says so.
        server.after()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.showing("Cannot reach the server", substring = true)
        assertEquals(1, compose.seen("Cannot reach the server", substring = true))
        assertEquals(0, compose.seen("NEWEST") + compose.seen("Road trip"))
    }

    @Test
    fun tabsAndPagesPlay() {
        compose.tapOn("Artists")
        compose.tapOn("Aurora Lane")
        compose.showing("Aurora Lane · 2022")
        compose.tapOn("▶ Play all")
        compose.queued(app, "Aurora Lane", "song:s1", "song:s2", "song:s3", "song:s4", "song:s5")
        compose.tapOn("Paper Boats")
        compose.tapOn("+ Queue all")
        compose.queued(app, "Aurora Lane", "song:s1", "song:s2", "song:s3", "song:s4", "song:s5", "song:s4", "song:s5")
        compose.tapOn("▶ Play")
        compose.queued(app, "Paper Boats", "song:s4|album:al2", "song:s5|album:al2")
        compose.tapOn("Albums")
        compose.showing("Moth Hour")
        compose.tapOn("Deep Water")
        compose.tapOn("Shuffle")
        compose.queued(app, "Deep Water", "song:s9|album:al4", "song:s10|album:al4")
        compose.looperUntil { app.service.player.shuffleModeEnabled }
        compose.tapOn("Playlists")
        compose.showing("Quiet")
        compose.tapOn("Road trip")
        compose.tapOn("▶ Play")
        compose.queued(app, "Road trip", "song:s1|playlist:p1", "song:s6|playlist:p1", "song:s1|playlist:p1", "song:s9|playlist:p1")
        compose.tapOn("★ Favorites")
        compose.showing("Snowmelt")
    }

    @Test
    fun songTapQueuesItsContainerAndMenusQueueIt() {
        compose.tapOn("Albums")
        compose.tapOn("Northern Lights")
        compose.tapOn("Snowmelt")
        val album = listOf("song:s1|album:al1", "song:s2|album:al1", "song:s3|album:al1")
        compose.looperUntil { app.ids() == album && app.service.player.currentMediaItemIndex == 1 }
        assertEquals("Northern Lights", app.service.player.playlistMetadata.title)
        // Paused, so "next" stays where it is.
        compose.looperUntil { compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.looperUntil { !app.service.player.playWhenReady }
        val at = app.service.player.currentMediaItemIndex + 1
        compose.tapOn("Albums")
        compose.tapOn("Paper Boats")
        compose.showing("Static Bloom")
        compose.onNode(hasText("⋮") and hasParent(hasText("Static Bloom"))).performClick()
        compose.tapOn("Play next")
        compose.looperUntil { app.ids() == album.take(at) + "song:s5" + album.drop(at) }
        compose.onNode(hasText("⋮") and hasParent(hasText("Static Bloom"))).performClick()
        compose.tapOn("Add to queue")
        compose.queued(app, "Northern Lights", *(album.take(at) + "song:s5" + album.drop(at) + "song:s5").toTypedArray())
    }
}
