package app.bramp.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 14: the player's Info sheet for Harbour Light (s1) by Aurora Lane. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class InfoTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    @Test
    fun factsAskedAgainWhilePendingThenKeptOffline() = with(compose) {
        queueAndOpen("Northern Lights", "Harbour Light")
        press("Info")
        // The first answer has the artist only and is still pending.
        uiUntil { seen("Norwegian singer-songwriter") == 1 }
        assertEquals(1, seen("Bergen, Norway"))
        assertEquals(0, seen("Album version, 2019 CD"))
        // Asked again a few seconds later: the song's facts too.
        uiUntil { seen("Album version, 2019 CD") == 1 }
        assertEquals(1, seen("Nils Eide, Kari Holm"))

        onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        uiUntil { seen("Album version, 2019 CD") == 0 }
        server.after()
        press("Info")
        uiUntil { seen("Album version, 2019 CD") == 1 && seen("Norwegian singer-songwriter") == 1 }
    }
}
