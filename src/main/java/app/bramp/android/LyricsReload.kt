package app.bramp.android

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadLyrics(
    context: Context,
    id: String,
    state: MutableState<LyricsState>,
    api: Subsonic,
    reload: MutableIntState,
) {
    state.value = LyricsState.Loading
    // Runs off the caller's thread so the report's network call cannot block the UI; Loading is
    // already shown.
    withContext(Dispatchers.IO) { sendLyricsReport(api, id) }
    LyricsStore.save(context, id, null)
    // Bumping this Compose counter makes anything reading it recompose.
    reload.intValue++
}
