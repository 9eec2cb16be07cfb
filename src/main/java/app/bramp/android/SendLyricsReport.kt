package app.bramp.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The lyrics report, off the main thread, wrapped in a Result (same shape as fetchLyrics).
internal suspend fun sendLyricsReport(api: Subsonic, id: String): Result<Unit> =
    withContext(Dispatchers.IO) { runCatching { api.reportLyrics(id) } }
