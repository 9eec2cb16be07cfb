/*
 * Opens the player and drives the visualizer panel by touch. It checks the mode label shown on
 * screen and the "visMode" and "visLook" ints saved in the "ui" preferences.
 */
package app.bramp.android

import android.content.Context
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 18: the player's visualizer reads the audio tap; a tap switches mode, a long-press the look. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class VisualizerTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    @Test
    fun tapSwitchesModeLongPressCyclesLook() = with(compose) {
        queueAndOpen("Northern Lights", "Harbour Light")
        // The tap captures while the player shows.
        uiUntil { AudioTap.enabled }
        val panel = onNodeWithContentDescription("Visualizer")
        panel.performTouchInput { click() }
        // The first tap switches the mode from Spectrum to Oscilloscope, which the label's prefix
        // shows.
        uiUntil { seen("Oscilloscope · ", substring = true) == 1 }
        panel.performTouchInput { longClick() }
        // A long-press changes the look but not the mode: the label stays Oscilloscope while
        // visLook goes from 0 to 1.
        uiUntil { seen("Oscilloscope · ", substring = true) == 1 && prefs().getInt("visLook", 0) == 1 }
        assertEquals(1, prefs().getInt("visMode", 0))
        panel.performTouchInput { click() }
        uiUntil { seen("Spectrum · ", substring = true) == 1 }
        // A second tap goes back to Spectrum with mode 0 and look 0; reading with defaults of 1
        // makes a missing key fail this check.
        assertTrue(prefs().getInt("visMode", 1) == 0 && prefs().getInt("visLook", 1) == 0)
    }

    /**
     * Both visualizer settings live in these "ui" preferences.
     */
    private fun prefs() = app().getSharedPreferences("ui", Context.MODE_PRIVATE)
}
