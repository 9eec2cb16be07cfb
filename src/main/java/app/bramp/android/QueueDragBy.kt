package app.bramp.android

import androidx.compose.runtime.MutableFloatState

/** Queue row drag: accumulates the drag offset. */
internal class QueueDragBy(private val dragBy: MutableFloatState) : (Float) -> Unit {
  override fun invoke(delta: Float) {
    // Sums the deltas since QueueStartDrag reset the offset to zero.
    dragBy.floatValue += delta
  }
}
