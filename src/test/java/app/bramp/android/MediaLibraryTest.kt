/*
 * Exercises PlaybackService as a media library through a MediaBrowser, the way an outside
 * controller would use it. Before each test the app signs in, binds the service and connects the
 * browser. Afterwards it releases the browser and then destroys the service. The tests cover
 * browsing pages and items, search, the signed-out error, playing an album id as a queue,
 * appending a song, resuming the saved queue from the recent root, and button labels after custom
 * commands.
 */
package app.bramp.android

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionError
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 21: the media library that other controllers (car, watch) browse, search and play from. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class MediaLibraryTest {
    @get:Rule val server = StubServer()
    private lateinit var service: PlaybackService
    private lateinit var b: MediaBrowser

    @Before fun connect() { server.signIn(); service = bindPlaybackService(); b = connectBrowser() }
    @After fun end() { b.release(); service.onDestroy() }

    /**
     * Library calls complete on the main looper, so it is idled until the future is done before
     * get is read.
     */
    private fun <T : Any> result(f: ListenableFuture<LibraryResult<T>>): LibraryResult<T> { idleUntil { f.isDone }; return f.get() }
    /**
     * Throws when the result carries no value, as an error result does.
     */
    private fun <T : Any> get(f: ListenableFuture<LibraryResult<T>>): T = result(f).value!!
    private fun titles(items: List<MediaItem>) = items.map { it.mediaMetadata.title.toString() }
    private fun item(id: String) = MediaItem.Builder().setMediaId(id).build()

    @Test fun browseAndSearch() {
        assertEquals("root", get(b.getLibraryRoot(null)).mediaId)
        assertEquals(listOf("Playlists", "Artists", "Favorites", "Downloads"), titles(get(b.getChildren("root", 0, 10, null))))
        // The second page of two holds the album's third song.
        assertEquals(listOf("Polar Night"), titles(get(b.getChildren("album:al1", 1, 2, null))))
        assertEquals("Paper Boats", get(b.getItem("song:s4|album:al2")).mediaMetadata.title)
        assertEquals(LibraryResult.RESULT_SUCCESS, result(b.search("moth", null)).resultCode)
        assertEquals(listOf("album:al5", "song:s12"), get(b.getSearchResult("moth", 0, 20, null)).map { it.mediaId })
        // After signing out, browsing is expected to fail with the expired-authentication error.
        Subsonic.forget(app())
        assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED, result(b.getChildren("root", 0, 10, null)).resultCode)
    }

    @Test fun playsContainersAddsSongsAndResumes() {
        b.setMediaItem(item("album:al3"))
        // Setting an album id is expected to expand into its three songs and name the queue after
        // the album.
        idleUntil { b.playlistMetadata.title == "Loose Change" && service.player.mediaItemCount == 3 }
        b.addMediaItem(item("song:s9"))
        idleUntil { b.mediaItemCount == 4 && b.getMediaItemAt(3).mediaMetadata.title == "Undertow" }
        // The recent root offers the saved queue's song; playing it brings the queue back.
        val recent = get(b.getLibraryRoot(LibraryParams.Builder().setRecent(true).build()))
        val resume = get(b.getChildren(recent.mediaId, 0, 10, null)).single()
        assertEquals(listOf("resume", "Spare Key"), listOf(resume.mediaId, resume.mediaMetadata.title))
        // Cleared first, so the four items counted next must come back from the saved queue.
        b.clearMediaItems()
        idleUntil { service.player.mediaItemCount == 0 }
        b.setMediaItem(resume)
        idleUntil { service.player.mediaItemCount == 4 && b.mediaItemCount == 4 }
        assertEquals("Loose Change", b.playlistMetadata.title)
    }

    @Test fun customCommandsTurnTheButtons() {
        b.setMediaItem(item("album:al1"))
        idleUntil { service.player.mediaItemCount == 3 }
        // Both commands change state, so the labels below are expected to show starred and
        // shuffled next to the repeat and radio buttons.
        sendCommand(b, PlaybackService.CMD_SHUFFLE)
        sendCommand(b, PlaybackService.CMD_STAR)
        idleUntil {
            b.mediaButtonPreferences.map { it.displayName.toString() } ==
                listOf("Remove from favorites", "Shuffle on", "Repeat off", "Start radio from this song")
        }
    }
}
