package app.bramp.android

import androidx.media3.common.MediaItem

/** Resolves items handed over by a controller to playable songs; empty when
 *  there is no server or the server reports an error. */
internal suspend fun PlaybackService.addMediaItems(mediaItems: MutableList<MediaItem>): MutableList<MediaItem> {
    val api = api() ?: return mutableListOf()
    return try {
        // Resolving starts at index 0. Only SubsonicError becomes an empty list; other exceptions
        // still reach the caller.
        Library.resolve(this, api, mediaItems, 0).items.toMutableList()
    } catch (e: SubsonicError) {
        mutableListOf()
    }
}
