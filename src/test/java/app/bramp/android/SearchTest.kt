/*
 * Types a query into the Search tab, checks the section headings and found items, then taps a
 * found song and checks the queue the service now holds.
 */
package app.bramp.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 10: the Search tab finds artists, albums and songs; a found song plays the found songs as "Search: <query>". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SearchTest {
    private val server = StubServer()
    private val app = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(app).around(compose)

    @Test
    fun findsAndPlaysAsSearchQueue() {
        compose.tapOn("Search")
        // The leading space is typed on purpose: the queue title below reads "Search: ur", without
        // it.
        compose.onNode(hasSetTextAction()).performTextInput(" ur")
        for (text in listOf("ARTISTS", "Aurora Lane", "ALBUMS", "Copper Moths · 2018", "SONGS", "Harbour Light", "Moth Hour")) {
            compose.showing(text)
        }
        compose.tapOn("Pressure")
        // Tapping one song queues all three found songs, and the assertion below shows playback
        // starts at the tapped one, index 1.
        compose.queued(app, "Search: ur", "song:s1", "song:s10", "song:s12")
        assertEquals(1, app.service.player.currentMediaItemIndex)
    }
}
