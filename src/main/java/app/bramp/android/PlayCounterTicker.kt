package app.bramp.android

/**
 * Tick the song's real engagement, and report a play once it genuinely plays.
 *
 * Only forward motion up to 10s counts toward the total, so a seek neither helps nor hurts. Past
 * half the song -- or four minutes for a long one -- the play is reported.
 */
internal class PlayCounterTicker(
  private val service: PlaybackService,
  private val counter: PlaybackService.PlayCounter,
) : Runnable {
  override fun run() {
    if (service.player.isPlaying) {
      val pos = service.player.currentPosition
      val step = pos - counter.lastPos
      // Seeks back or jumps over 10s add nothing, but lastPos still moves, e.g. 30000 to 32000
      // adds 2000.
      if (step in 1..10_000) counter.heardMs += step
      counter.lastPos = pos
      val dur = service.player.duration
      if (
        !counter.counted &&
        dur > 0 &&
        counter.heardMs >= minOf(dur / 2, 240_000L)
      ) {
        counter.counted = true
        counter.send(counter.songId, true)
      }
      // Save the playhead every fifth tick, i.e. every ten seconds of playback.
      if (++counter.ticks % 5 == 0) service.resume.savePosition(service.player)
    }
    // Reposts every 2s even while paused.
    counter.tick.postDelayed(this, 2_000L)
  }
}
