package app.bramp.android

import androidx.media3.session.MediaController

/**
 * Queue row tap: jumps to the row's item and starts playback.
 */
internal class QueueSeekAndPlay(private val controller: MediaController?, private val index: Int, private val ui: PlayerUi?) : () -> Unit {
  override fun invoke() {
    // Starts the item at position zero; does nothing without a controller.
    controller?.seekTo(index, 0L)
    ui?.play()
  }
}
