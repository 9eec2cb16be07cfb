package app.bramp.android

import android.os.Looper
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Signs in (unless [signIn] is false) and binds PlaybackService before MainActivity starts. */
internal class SignedIn(private val server: StubServer, private val signIn: Boolean = true) : ExternalResource() {
    lateinit var service: PlaybackService
    override fun before() { if (signIn) server.signIn(); service = bindPlaybackService() }
    override fun after() = service.onDestroy()
    fun ids() = service.player.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId } }
}

/** Waits for [done] while both Compose and the main looper's clock move. */
internal fun ComposeTestRule.looperUntil(done: () -> Boolean) =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }

/** Waits until the service's player holds [ids] (media ids) under the queue name [name]. */
internal fun ComposeTestRule.queued(app: SignedIn, name: String?, vararg ids: String) =
    looperUntil { app.service.player.playlistMetadata.title == name && app.ids() == ids.toList() }

internal fun ComposeTestRule.nodes(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

internal fun ComposeTestRule.showing(text: String, substring: Boolean = false) =
    waitUntil(20_000) { nodes(text, substring) > 0 }

internal fun ComposeTestRule.tapOn(text: String) {
    showing(text)
    // Scrolled into view first where it sits in a scrolling row or list.
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/** Jobs 3, 4 and 5: the Home tab, the other tabs and their pages, and playing from them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class BrowseTest {
    private val server = StubServer()
    private val app = SignedIn(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(app).around(compose)

    @Test
    fun homeRailsRowsAndFailedRecent() {
        for (label in listOf("RECENTLY PLAYED", "NEWEST", "MOST PLAYED", "RANDOM", "PLAYLISTS", "Road trip", "ARTISTS", "Cobalt Drift")) {
            compose.showing(label)
        }
        // Played albums (al1, al3) stand in the recent and most played rails, every album in newest and random.
        assertEquals(4, compose.nodes("Northern Lights"))
        assertEquals(2, compose.nodes("Deep Water"))
        compose.onNodeWithText("2 albums").assertExists()
        // With the server gone, only the failed recent rail says so.
        server.after()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.showing("Cannot reach the server", substring = true)
        assertEquals(1, compose.nodes("Cannot reach the server", substring = true))
        assertEquals(0, compose.nodes("NEWEST") + compose.nodes("Road trip"))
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
