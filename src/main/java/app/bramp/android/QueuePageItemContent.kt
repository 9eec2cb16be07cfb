/*
 * Draws one play-queue row in a lazy list and wires its tap, remove and drag gestures to the media
 * controller. Each displayed position is mapped through items to an index in q. All rows share
 * dragFrom and dragBy: dragFrom holds the dragged row's position, or -1 when no drag runs, and
 * dragBy holds that row's accumulated offset. The release handler moves the item and resets both.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController

internal class QueuePageItemContent(
    private val items: List<Int>,
    private val q: List<MediaItem>,
    private val dragTo: Int,
    private val rowPx: Float,
    private val p: PlayerUi?,
    private val shuffled: Boolean,
    private val controller: MediaController,
    private val dragFrom: MutableIntState,
    private val dragBy: MutableFloatState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val realIdx = items[index]
        val mi = q.getOrNull(realIdx) ?: return
        val shift =
            when {
                // Dragging down from 2 with dragTo 4 lifts rows 3 and 4 by one row, and dragging
                // up from 4 with dragTo 2 lowers rows 2 and 3.
                dragFrom.intValue >= 0 && index != dragFrom.intValue ->
                    when {
                        dragFrom.intValue + 1 <= index && index <= dragTo -> -rowPx

                        dragTo <= index && index < dragFrom.intValue -> rowPx

                        else -> 0f
                    }

                else -> 0f
            }
        val current = p != null && realIdx == p.index
        val isDragged = index == dragFrom.intValue
        // The dragged row follows the pointer by dragBy, and tapping the current row only resumes
        // it, with no seek.
        QueueItem(
            item = mi,
            isCurrent = current,
            dragging = isDragged,
            shift = if (isDragged) dragBy.floatValue else shift,
            showProgress = !shuffled,
            onPlay = {
                if (p?.index != realIdx) controller.seekToDefaultPosition(realIdx)
                controller.play()
            },
            onRemove = { controller.removeMediaItem(realIdx) },
            onDragStart = {
                dragFrom.intValue = index
                dragBy.floatValue = 0f
            },
            onDrag = { dragBy.floatValue += it },
            onDragEnd = {
                val from = dragFrom.intValue
                // No drop row yet (a negative dragTo), or the source row itself: nothing moves.
                if (from >= 0 && dragTo >= 0 && from != dragTo) controller.moveMediaItem(from, dragTo)
                dragFrom.intValue = -1
                dragBy.floatValue = 0f
            },
        )
    }
}
