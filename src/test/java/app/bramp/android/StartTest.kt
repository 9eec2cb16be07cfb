/*
 * Starts MainActivity with a StubServer and a bound PlaybackService, then counts the controllers
 * connected to the service's sessions. One test checks that the activity's MediaController
 * connects and the tabs show. The other checks that a stop, even one racing a new connection,
 * leaves no activity controller behind.
 */
package app.bramp.android

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 1: MainActivity opens, connects its MediaController to PlaybackService and shows the tabs; a stop lets it go. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    @Test
    fun opensConnectedWithTabs() {
        val service = bound.service
        // The controller connects asynchronously, so wait until some session lists one before
        // checking the tabs.
        idleUntil { service.sessions.any { it.connectedControllers.isNotEmpty() } }
        for (tab in Tab.entries) compose.onNodeWithText(tab.label, useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Home", useUnmergedTree = true).assertIsDisplayed()
        assertTrue(service.sessions.single().connectedControllers.isNotEmpty())
    }

    @Test
    fun stoppedBeforeConnectingKeepsNoController() {
        val session = bound.service.sessions.single()
        // The media notification's own controller is left out, so only the activity's controllers
        // are counted.
        fun activityControllers() = session.connectedControllers.count { !session.isMediaNotificationController(it) }
        idleUntil { activityControllers() == 1 }
        // Stopped, then started and stopped again before the new connection completes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Starting and then stopping at once begins a new connection and stops again while that
        // connection is still pending.
        compose.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().run { callActivityOnStart(it); callActivityOnStop(it) }
        }
        // Two seconds of looper time let any late connection complete; a controller kept from it
        // would make the count 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, activityControllers())
    }
}
