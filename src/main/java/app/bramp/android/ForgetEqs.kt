package app.bramp.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the server's per-song EQs and reports the outcome in the note. */
internal suspend fun forgetEqs(api: Subsonic, note: MutableState<String>) {
    // Runs on IO, and any failure becomes null instead of throwing.
    val cleared = withContext(Dispatchers.IO) {
        runCatching { api.clearSongEqs() }.getOrNull()
    }
    // Example: 1 gives "forgot 1 song"; 0 or 3 give "songs".
    note.value =
        if (cleared != null) "Auto EQ forgot $cleared song${
            if (cleared == 1) "" else "s"
        }" else "Could not reach the server"
}
