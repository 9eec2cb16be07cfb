/*
 * Refreshes the downloads tab state: it reads the collections, pairs each one with its progress,
 * and writes the list and the stored byte total into the given Compose state holders.
 */
package app.bramp.android

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlin.Pair

/**
 * Load downloads and progress.
 */
internal fun downloadsTabLoad(
    context: Context,
    listState: MutableState<List<Pair<Downloads.Collection, Downloads.Progress>>>,
    bytesState: MutableLongState,
) {
    val collections = Downloads.collections(context)
    // Progress is read once for each collection, in the collections' order.
    listState.value = collections.map { it to Downloads.progress(context, it) }
    bytesState.longValue = Downloads.bytes(context)
}
