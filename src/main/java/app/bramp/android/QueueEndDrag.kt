package app.bramp.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.media3.session.MediaController

/** Queue row drag end: moves the dragged item to its drop position and clears the drag state. */
internal class QueueEndDrag(private val dragTo: Int, private val controller: MediaController?, private val dragFrom: MutableIntState, private val dragBy: MutableFloatState) :
  () -> Unit {
  override fun invoke() {
    // A negative dragTo, or dropping back on the source row, skips the move.
    if (dragTo >= 0 && dragTo != dragFrom.intValue) controller?.moveMediaItem(dragFrom.intValue, dragTo)
    // -1 means no drag; the state resets even when nothing moved.
    dragFrom.intValue = -1
    dragBy.floatValue = 0f
  }
}
