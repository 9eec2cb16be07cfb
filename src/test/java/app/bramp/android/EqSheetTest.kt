/*
 * Drives the player's EQ sheet through Compose semantics on MainActivity, with the stub server and
 * a bound PlaybackService set up by the rule chain. The single test follows one path: turn the
 * equalizer on, pick a preset, move a band, reset, save a preset for Harbour Light, switch Auto EQ
 * on and see Snowmelt pick it up, then forget it. Each step is checked against Eq's global
 * settings, the app's shared preferences or the stub server's stored song EQ.
 */
package app.bramp.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 15, the sheet's side: the player's EQ sheet and what it saves on the phone and the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class EqSheetTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server starts first and stops last, so Bound can sign in against it and the activity
     * only launches once PlaybackService is bound.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    /** Taps by semantics: most of the sheet lies below the fold. */
    private fun hit(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The preset's band gains as a list, for comparing with Eq.Settings; first throws if no preset
     * has that name.
     */
    private fun preset(name: String) = Eq.PRESETS.first { it.name == name }.gainsDb.toList()

    @Test
    fun switchPresetsBandsResetSaveAutoAndForget() = with(compose) {
        queueAndOpen("Northern Lights", "Harbour Light")
        press("EQ")
        uiUntil { seen("Equalizer") == 1 }
        onNodeWithContentDescription("Equalizer").performSemanticsAction(SemanticsActions.OnClick)
        uiUntil { Eq.settings.enabled }
        hit("Rock")
        assertEquals(Eq.Settings(true, -3f, preset("Rock"), "Rock"), Eq.settings)
        // Sets the slider described as 1 kHz to 5; the wait below expects this to land in band
        // index 5, clear the preset name to null and show +5.0.
        onNodeWithContentDescription("1 kHz").performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        uiUntil { Eq.settings.gainsDb[5] == 5f && Eq.settings.preset == null && seen("+5.0") == 1 }
        hit("Reset to flat")
        assertEquals(Eq.Settings(true, 0f, List(10) { 0f }, "Flat"), Eq.settings)
        // Reset is also expected to persist Flat under eqPreset in the settings preferences.
        assertEquals("Flat", app().getSharedPreferences("settings", 0).getString("eqPreset", null))

        // Saved for Harbour Light; Snowmelt (Pop too) then learns it with Auto EQ on.
        hit("Jazz"); hit("Save…")
        uiUntil { seen("Saved for this song") == 1 }
        assertEquals("yours" to preset("Jazz"), server.api().songEq("s1")!!.let { it.source to it.gainsDb })
        onNodeWithContentDescription("Auto EQ").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(Eq.autoOn(app()))
        // Flattened before leaving, so Jazz seen on Snowmelt later is not the sheet's last choice
        // still applied.
        hit("Reset to flat")
        onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        activity.onBackPressedDispatcher.onBackPressed()
        onNode(hasText("⋮") and hasAnyAncestor(hasText("Snowmelt"))).performClick()
        press("Add to queue")
        onNodeWithContentDescription("Next").performClick()
        uiUntil { Eq.settings.preset == "Jazz" && Eq.note == "Auto: Jazz (learnt from 1 similar song)" }
        press("Snowmelt", 1); press("EQ")
        uiUntil { seen("Auto: Jazz (learnt from 1 similar song)") == 1 }
        hit("Forget")
        uiUntil { seen("Auto EQ forgot 1 song") == 1 }
        assertNull(server.api().songEq("s1"))
    }
}
