package app.bramp.android

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError

/**
 * A library search request. Run the query and report the number of matching songs to the
 * browser; a failed search reports zero.
 */
fun searchLibrary(
  service: PlaybackService,
  session: MediaLibraryService.MediaLibrarySession,
  browser: MediaSession.ControllerInfo,
  query: String,
  params: MediaLibraryService.LibraryParams?,
): LibraryResult<Void> {
  val api = service.api() ?: return LibraryResult.ofError(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED)
  // A failed search reports zero matches instead of an error; only a missing api returns an error
  // code.
  val count = runCatching { api.search(query).songs.size }.getOrDefault(0)
  session.notifySearchResultChanged(browser, query, count, params)
  return LibraryResult.ofVoid()
}
