package app.bramp.android

import android.content.Context

/**
 * If the collection is already saved and its song list differs from the saved one,
 * add it to the downloads again.
 */
internal suspend fun syncDownloadCollection(
    context: Context,
    c: Downloads.Collection,
    api: Subsonic,
) {
    val old = Downloads.collection(context, c.id) ?: return
    // The ids are compared in order, so reordering the songs also starts a new add.
    if (old.songs.map(Song::id) == c.songs.map(Song::id)) return
    Downloads.add(context, api, c)
}
