package app.bramp.android

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scroll the list so the highlighted line is shown, for synced lyrics that have lines.
 * A negative `current` scrolls to the top.
 */
private suspend fun scrollToCurrentLine(lyrics: SongLyrics, list: LazyListState, current: Int) {
    if (lyrics.lines.isNotEmpty() && lyrics.synced) {
        // Item indices must be non-negative, so a negative current is clamped to the first line.
        list.animateScrollToItem(current.coerceAtLeast(0))
    }
}
