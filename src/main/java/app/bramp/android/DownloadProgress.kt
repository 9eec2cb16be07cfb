/*
 * Returns the progress of the stored collection with c's id, or null when none is stored.
 */
package app.bramp.android

import android.content.Context

internal suspend fun downloadProgress(
    context: Context,
    c: Downloads.Collection,
): Downloads.Progress? = Downloads.collection(context, c.id)?.let { Downloads.progress(context, it) }
