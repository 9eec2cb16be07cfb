package app.bramp.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch similar-song seeds for a top-up: bulk from the batch [seed], fresh tracks from the
 * last play. Merge/dedupe/enqueue stay in the caller. */
internal suspend fun radioTopUpSimilarSongs(last: String, seed: String, api: Subsonic): Pair<List<Song>, List<Song>> =
    withContext(Dispatchers.IO) {
        // Failures give an empty list rather than aborting the top-up.
        val orig = runCatching { api.similarSongs(seed, PlaybackService.RADIO_ANCHOR_ASK) }.getOrNull().orEmpty()
        // Skipped when the last play is the seed, since it would only repeat orig.
        val near = if (last != seed) runCatching { api.similarSongs(last, PlaybackService.RADIO_DRIFT_ASK) }.getOrNull().orEmpty() else emptyList()
        orig to near
    }
