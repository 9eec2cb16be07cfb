package app.bramp.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/** Queue row drag start: remembers the dragged row and resets the drag offset. */
internal class QueueStartDrag(private val position: Int, private val dragFrom: MutableIntState, private val dragBy: MutableFloatState) :
  () -> Unit {
  override fun invoke() {
    // QueueEndDrag later reads this as the move source.
    dragFrom.value = position
    // Clears any offset left over from an earlier drag.
    dragBy.value = 0f
  }
}
