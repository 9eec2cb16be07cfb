/*
 * Opens the player for Harbour Light and works its sleep-timer menu, reading the button's label
 * for each state and, for end of song, the service player's pauseAtEndOfMediaItems flag.
 */
package app.bramp.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 17 from the player: the sleep menu, and the countdown read from the session extras. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SleepTimerTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    /**
     * Opens the sleep menu by its content description, then presses the named choice in it.
     */
    private fun sleep(choice: String) = compose.run {
        onNodeWithContentDescription("Sleep timer").performClick()
        press(choice)
    }

    @Test
    fun minutesEndOfSongAndOff() = with(compose) {
        queueAndOpen("Northern Lights", "Harbour Light")
        sleep("15 min")
        // Either label counts, since a second may pass before the first read; exactly one of them
        // must be on screen.
        uiUntil { seen("Sleep 15:00") + seen("Sleep 14:59") == 1 }
        // The countdown moves on with the clock.
        uiUntil { seen("Sleep 14:5", substring = true) == 1 && seen("Sleep 14:59") == 0 }
        sleep("End of song")
        // End of song is carried by the player pausing at the end of the current item, not by a
        // countdown label.
        uiUntil { seen("Sleep: end of song") == 1 && bound.service.player.pauseAtEndOfMediaItems }
        sleep("Off")
        // Off leaves the bare "Sleep" label.
        uiUntil { seen("Sleep") == 1 }
        assertFalse(bound.service.player.pauseAtEndOfMediaItems)
    }
}
