package app.bramp.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Auto-EQ step on a track change: the song's EQ is fetched off the main thread
 *  and never written if the player moved on to another song while it resolved.
 *  With nothing to go on, the current EQ stays and only a note is shown. */
internal suspend fun PlaybackService.autoEqOnTransition(id: String, api: Subsonic) {
    // A failed lookup comes back as null, so a server error shows the note instead of throwing out
    // of the transition.
    val eq = withContext(Dispatchers.IO) { songEqLookup(api, id) }
    // Checked after the suspended lookup because the current item may have changed while it ran.
    if (Library.songId(player.currentMediaItem) != id) return
    if (eq == null) {
        Eq.note = "Auto: nothing to go on for this song yet (your EQ stays)"
        return
    }
    Eq.applyAuto(this, Eq.Settings(true, eq.preampDb, eq.gainsDb, eq.preset), eq.describe())
}
