package app.bramp.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: the queue page plays a tapped row, moves a dragged one and removes one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [PacedAudioTrack::class])
class QueuePageTest {
    private val server = StubServer()
    private val app = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(app).around(compose)

    @Test
    fun tapPlaysDragMovesRemoveDrops() {
        val (s1, s2, s3) = listOf("song:s1", "song:s2", "song:s3")
        compose.tapOn("Albums")
        compose.tapOn("Northern Lights")
        compose.tapOn("+ Queue all")
        compose.queued(app, null, s1, s2, s3)
        // The now-playing bar opens the player, and the player its queue.
        compose.tapOn("Home")
        compose.tapOn("Harbour Light")
        compose.tapOn("Queue")
        compose.showing("QUEUE")
        compose.tapOn("Polar Night")
        compose.looperUntil { app.service.player.currentMediaItemIndex == 2 && app.service.player.isPlaying }
        compose.onNode(hasContentDescription("Remove") and hasParent(hasText("Snowmelt"))).performClick()
        compose.queued(app, null, s1, s3)
        // Harbour Light's handle dragged a row and a bit down.
        val row = with(compose.density) { 56.dp.toPx() }
        compose.onAllNodesWithContentDescription("Drag", useUnmergedTree = true)[0].performTouchInput {
            down(center)
            val step = (viewConfiguration.touchSlop + row * 1.3f) / 10
            repeat(10) { moveBy(Offset(0f, step)) }
            up()
        }
        compose.queued(app, null, s3, s1)
        // A drag that starts and ends before the list redraws has no drop row yet: nothing moves.
        compose.onAllNodesWithContentDescription("Drag", useUnmergedTree = true)[0].performTouchInput {
            down(center)
            moveBy(Offset(0f, viewConfiguration.touchSlop + row * 1.3f), 0)
            up(0)
        }
        compose.queued(app, null, s3, s1)
    }
}
