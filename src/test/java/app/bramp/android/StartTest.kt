package app.bramp.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: MainActivity opens, connects its MediaController to PlaybackService and shows the tabs. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    @Test
    fun opensConnectedWithTabs() {
        val service = bound.service
        idleUntil { service.sessions.any { it.connectedControllers.isNotEmpty() } }
        for (tab in Tab.entries) compose.onNodeWithText(tab.label, useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Home", useUnmergedTree = true).assertIsDisplayed()
        assertTrue(service.sessions.single().connectedControllers.isNotEmpty())
    }
}
