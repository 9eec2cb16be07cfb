package app.bramp.android

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: keeping an album and a playlist through BrampDownloadService, then offline play, re-sync and removal. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule val server = StubServer()

    private val host = DownloadServiceHost()
    private var playback: PlaybackService? = null

    @After
    fun end() {
        playback?.onDestroy()
        host.service?.destroy()
    }

    private fun waitFor(done: () -> Boolean) = idleUntil(30_000) { host.deliver(); done() }

    private fun kept() = Downloads.cache(app()).keys

    @Test
    fun keepsPlaysOfflineResyncsAndRemoves() {
        server.signIn()
        val api = server.api()
        val context = app()
        val album = Downloads.Collection("album:al1", "Northern Lights", "Aurora Lane", "c-al1", api.albumSongs("al1"))
        fun road() = Downloads.Collection("playlist:p1", "Road trip", null, "c-al1", api.playlistSongs("p1"))
        var road = road()
        downloadButtonAdd(context, api, album)
        downloadButtonAdd(context, api, road)
        // Wi-Fi only (the default) holds them back on mobile data until Wi-Fi comes.
        waitFor { host.service != null }
        assertTrue(Downloads.waitingForWifi(context))
        assertEquals(0, Downloads.progress(context, album).done)
        onNetwork(wifi = true)
        waitFor { listOf(album, road).all { runBlocking { downloadProgress(context, it) }!!.complete } }
        assertTrue(kept().containsAll(listOf("song:s1", "song:s2", "song:s3", "song:s6", "song:s9")))
        assertEquals(Downloads.Progress(3, 3, 0), Downloads.progress(context, album))

        // Listed for other controllers and on the Downloads tab.
        assertEquals(listOf("dl:album:al1", "dl:playlist:p1"), Library.children(context, api, "downloads").map { it.mediaId })
        val tab = mutableStateOf(emptyList<Pair<Downloads.Collection, Downloads.Progress>>())
        val bytes = mutableLongStateOf(0L)
        downloadsTabLoad(context, tab, bytes)
        assertEquals(listOf("Northern Lights" to true, "Road trip" to true), tab.value.map { it.first.name to it.second.complete })
        assertTrue(bytes.longValue > 0)

        // The playlist changed on the server: the page's sync keeps the new song too.
        api.addToPlaylist("p1", listOf("s12"))
        road = road()
        runBlocking { syncDownloadCollection(context, road, api) }
        waitFor { "song:s12" in kept() && Downloads.progress(context, road).complete }

        // Removing the album frees its songs that the playlist does not hold.
        downloadButtonRemove(context, album)
        waitFor { "song:s2" !in kept() && "song:s3" !in kept() }
        assertTrue(kept().containsAll(listOf("song:s1", "song:s6", "song:s9", "song:s12")))

        // With the server gone, the kept playlist plays from the cache.
        server.after()
        playback = bindPlaybackService()
        val controller = connectController()
        controller.setMediaItem(MediaItem.Builder().setMediaId("dl:playlist:p1").build())
        controller.prepare()
        controller.play()
        waitFor { controller.isPlaying && controller.currentPosition > 1500 }
        assertEquals("Road trip", controller.playlistMetadata.title)
        assertNull(controller.playerError)
    }
}
