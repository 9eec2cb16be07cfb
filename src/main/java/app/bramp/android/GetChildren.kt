package app.bramp.android

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.google.common.collect.ImmutableList

/** Paged children of a browse parent. The resume root holds at most one item:
 *  the saved queue's current track. */
internal suspend fun PlaybackService.getChildren(
    parentId: String,
    page: Int,
    pageSize: Int,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<ImmutableList<MediaItem>> {
    Log.i("BrampPlayback", "children of $parentId page $page x $pageSize for ${browser.packageName}")
    // Having no server is reported to the browser as expired authentication.
    val api = api() ?: return LibraryResult.ofError(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED)
    if (parentId == Library.RESUME_ROOT) {
        // The resume row is the saved queue's current item, re-keyed as "resume".
        val item = resume.load(api)
            ?.let { it.items?.getOrNull(it.index)?.buildUpon()?.setMediaId(Library.RESUME)?.build() }
        // Empty when nothing is saved or the saved index falls outside the items.
        return LibraryResult.ofItemList(ImmutableList.copyOf(listOfNotNull(item)), params)
    }
    return try {
        // One page sliced from the parent's children.
        val all = Library.children(this, api, parentId)
        // Both ends are clamped, so a page past the end gives an empty list rather than throwing.
        // With 25 children, page 2 x 10 gives 20..25 and page 3 gives 25..25.
        val from = (page * pageSize).coerceAtMost(all.size)
        val to = (from + pageSize).coerceAtMost(all.size)
        LibraryResult.ofItemList(ImmutableList.copyOf(all.subList(from, to)), params)
    } catch (e: SubsonicError) {
        LibraryResult.ofError(SessionError.ERROR_IO)
    }
}
