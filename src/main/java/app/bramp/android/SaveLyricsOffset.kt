package app.bramp.android

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Persist the user's lyrics offset off the main thread; failures are ignored.
internal suspend fun saveLyricsOffset(api: Subsonic, id: String, userOffset: MutableLongState) {
    // The offset is read inside the IO block, so the latest value is saved.
    withContext(Dispatchers.IO) { runCatching { api.setLyricsOffset(id, userOffset.longValue) } }
}
