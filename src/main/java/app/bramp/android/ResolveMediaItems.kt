package app.bramp.android

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * media3 calls this when a controller asks to play something: a single track, a browsable tile,
 * or the "resume" item, each describing the user's intent rather than an actual queue. Expand that
 * into a concrete, playable list, or return an empty one if unresolvable.
 */
suspend fun resolveMediaItems(
  service: PlaybackService,
  mediaItems: MutableList<MediaItem>,
  startIndex: Int,
  startPositionMs: Long,
): MediaSession.MediaItemsWithStartPosition {
  val api = service.api()
    ?: return MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0)
  // A fresh queue this plugin didn't explicitly build.
  service.freshQueue = true
  // The "resume" item asks for whatever was playing before, rather than any particular item:
  // load the saved "now playing" queue.
  val item = mediaItems.singleOrNull()
  // Only a lone item with id "resume" takes this path; with nothing saved it falls through to
  // normal resolution.
  if (item?.mediaId == Library.RESUME) {
    service.resume.load(api)?.let { saved ->
      withContext(Dispatchers.Main) { service.setQueueName(saved.name) }
      return MediaSession.MediaItemsWithStartPosition(saved.items, saved.index, saved.positionMs)
    }
  }
  val resolved = try {
    // A negative start index is clamped to 0.
    Library.resolve(service, api, mediaItems, startIndex.coerceAtLeast(0))
  } catch (e: SubsonicError) {
    // A SubsonicError yields an empty queue with no name; other exceptions propagate.
    Library.Resolved(emptyList(), 0, null)
  }
  // Session state is touched on the main thread.
  withContext(Dispatchers.Main) {
    service.setQueueName(resolved.name)
  }
  // The caller's start position passes through unchanged, unlike the resume path, which uses the
  // saved one.
  return MediaSession.MediaItemsWithStartPosition(resolved.items, resolved.start, startPositionMs)
}
