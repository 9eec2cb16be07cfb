package app.bramp.android

import androidx.media3.common.MediaItem

/** Star this item by [id] on the server; if that fails, revert the local star state while the
 * item is still at [index]. */
internal suspend fun starUpdate(index: Int, service: PlaybackService, item: MediaItem, on: Boolean, id: String) {
        if (!starSent(service, id, on)) { // failed: revert the local star
            val p = service.player
            // Reverts only if the index still holds this item; after a queue change, nothing is
            // reverted.
            if (index < p.mediaItemCount && p.getMediaItemAt(index).mediaId == item.mediaId) service.setStar(index, p.getMediaItemAt(index), !on)
        }
    }
