package app.bramp.android

/**
 * Report a play to the server, first sending any earlier plays still waiting in the outbox.
 * A submission that fails is kept in the outbox for a later attempt.
 */
fun sendScrobble(
  service: PlaybackService,
  api: Subsonic,
  submission: Boolean,
  id: String,
  at: Long,
) {
  PlaysOutbox.flush(service, api)
  // Only failed submissions are queued; a failed now-playing report is dropped.
  if (runCatching { api.scrobble(id, submission, at) }.isFailure && submission) {
    PlaysOutbox.add(service, id, at)
  }
}
