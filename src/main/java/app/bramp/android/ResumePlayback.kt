package app.bramp.android

import android.util.Log

import androidx.media3.session.MediaSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The media3 playback resumption request: there is no media to play, so load the saved
 * "now playing" queue and start it where it left off.
 */
suspend fun resumePlayback(
  service: PlaybackService,
  controller: MediaSession.ControllerInfo,
): MediaSession.MediaItemsWithStartPosition {
  Log.i("BrampPlayback", "resume for ${controller.packageName}")
  // A missing api and an empty saved queue end the request the same way, with no items returned.
  val api = service.api() ?: throw UnsupportedOperationException("Nothing to resume")
  val saved = service.resume.load(api) ?: throw UnsupportedOperationException("Nothing to resume")
  // Tell the service this session's player holds a fresh queue.
  service.freshQueue = true
  // Session state is touched on the main thread.
  withContext(Dispatchers.Main) {
    service.restoreQueueName(saved)
  }
  // Playback restarts at the saved item index and playhead, not at the start of the queue.
  return MediaSession.MediaItemsWithStartPosition(saved.items, saved.index, saved.positionMs)
}
