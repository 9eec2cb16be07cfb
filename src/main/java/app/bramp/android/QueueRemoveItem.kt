package app.bramp.android

import androidx.media3.session.MediaController

/** Queue row action: removes the row's item from the queue. */
internal class QueueRemoveItem(private val controller: MediaController?, private val index: Int) : () -> Unit {
  override fun invoke() {
    // Removes by the index captured at construction; no-op without a controller.
    controller?.removeMediaItem(index)
  }
}
