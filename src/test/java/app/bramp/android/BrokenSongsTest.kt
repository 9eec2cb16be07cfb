package app.bramp.android

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Job 22: SkipBroken moves past songs the server can't serve, at most ten in a row; a 429 stops with its message. */
@RunWith(RobolectricTestRunner::class)
class BrokenSongsTest {
    @get:Rule val server = StubServer()
    private var service: PlaybackService? = null

    @After
    fun end() {
        service?.onDestroy()
    }

    private fun start(items: List<MediaItem>): MediaController {
        server.signIn()
        service = bindPlaybackService()
        return connectController().apply {
            setMediaItems(items)
            prepare()
            play()
        }
    }

    private fun song(id: String) = MediaItem.Builder().setMediaId("song:$id").build()

    @Test
    fun brokenSongIsSkipped() {
        // Loose Change from its broken middle song: the next one plays.
        val controller = start(listOf(song("s7|album:al3")))
        idleUntil(30_000) { controller.isPlaying }
        assertEquals("song:s8|album:al3", controller.currentMediaItem?.mediaId)
        assertEquals("Last Orders", controller.mediaMetadata.title)
    }

    @Test
    fun givesUpAfterTenBrokenSongsInARow() {
        val controller = start(List(12) { song("s7") } + song("s8"))
        idleUntil(30_000) { controller.playerError != null && controller.currentMediaItemIndex == 10 }
        assertFalse(controller.isPlaying)
        assertEquals("Can't play Cracked Record", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun streamLimitStopsWithTheServersMessage() {
        // The tablet holds a stream open without reading it.
        val other = URL(server.api("other-key").streamUrl("s12")).openConnection() as HttpURLConnection
        try {
            assertEquals(200, other.responseCode)
            val controller = start(listOf(MediaItem.Builder().setMediaId("album:al1").build()))
            idleUntil(30_000) { controller.playerError != null }
            assertEquals(0, controller.currentMediaItemIndex)
            assertEquals("Already playing on Tablet test. Press play to try again.", ShadowToast.getTextOfLatestToast())
        } finally {
            other.disconnect()
        }
    }
}
