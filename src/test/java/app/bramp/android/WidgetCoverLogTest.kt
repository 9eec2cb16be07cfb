/*
 * Plays album al1 through a bound PlaybackService and checks what the app shows and writes around
 * it. For the widget, it checks the title, artist, button icons and cover, and that its buttons
 * control playback. For CoverProvider, it checks that fetched and kept covers are still served
 * after the server stops. For the playback log, it checks the lines written to the log file.
 * Widget clicks only record started-service intents under Robolectric, so deliver hands them to
 * onStartCommand before the player can react.
 */
package app.bramp.android

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileNotFoundException

/** Jobs 23, 24 and 25: the home-screen widget, CoverProvider and the playback log. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetCoverLogTest {
    @get:Rule val server = StubServer()
    private var service: PlaybackService? = null

    @After
    fun end() {
        service?.onDestroy()
    }

    /**
     * Signs in, binds the service and plays the "album:al1" id until the controller reports
     * playing; the log test's "1/3" shows the album expands to three songs.
     */
    private fun startAlbum(): MediaController {
        server.signIn()
        service = bindPlaybackService()
        return connectController().apply {
            setMediaItem(MediaItem.Builder().setMediaId("album:al1").build())
            prepare()
            play()
            idleUntil(30_000) { isPlaying }
        }
    }

    /** Hands what the app started to PlaybackService, as Android would. */
    private fun deliver() {
        // Drains every recorded started-service intent; only those aimed at PlaybackService are
        // passed on, and the rest are dropped.
        while (true) {
            val intent: Intent = shadowOf(app()).nextStartedService ?: return
            if (intent.component?.className == PlaybackService::class.java.name) service!!.onStartCommand(intent, 0, 1)
        }
    }

    @Test
    fun widgetShowsTheSongAndSendsKeys() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app()))
        val id = widgets.createWidget(BrampWidget::class.java, R.layout.widget)
        val controller = startAlbum()
        fun <T : View> find(v: Int) = widgets.getViewFor(id).findViewById<T>(v)!!
        fun text(v: Int) = find<TextView>(v).text.toString()
        // createdFromResId gives the drawable resource the widget set on that ImageView; it
        // defaults to the play button.
        fun icon(v: Int = R.id.widget_play) = shadowOf(find<ImageView>(v).drawable).createdFromResId
        idleUntil { text(R.id.widget_title) == "Harbour Light" }
        assertEquals("Aurora Lane", text(R.id.widget_artist))
        assertEquals(R.drawable.ic_w_pause, icon())
        for ((button, image) in listOf(R.id.widget_prev to R.drawable.ic_w_prev, R.id.widget_next to R.drawable.ic_w_next))
            assertEquals(image, icon(button))
        assertEquals(400, find<ImageView>(R.id.widget_cover).drawable.intrinsicWidth)   // the album's cover, through CoverProvider
        find<ImageView>(R.id.widget_play).performClick()
        // deliver runs inside each poll, so the intent sent by the click is handed over before the
        // playing state is checked.
        idleUntil { deliver(); !controller.isPlaying }
        idleUntil { icon() == R.drawable.ic_w_play }
        find<ImageView>(R.id.widget_next).performClick()
        idleUntil { deliver(); text(R.id.widget_title) == "Snowmelt" }
        assertEquals(1, controller.currentMediaItemIndex)
        find<View>(R.id.widget_root).performClick()                 // a tap elsewhere opens the app
        assertEquals(MainActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
    }

    @Test
    fun coverProviderServesKeptAndFetchedCovers() {
        server.signIn()
        val resolver = app().contentResolver
        fun png(id: String) = resolver.openInputStream(CoverProvider.uri(id))!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(400, png("c-al1").width)                       // fetched from the server
        CoverProvider.keep(app(), server.api(), "c-al2")             // as Downloads.add keeps a cover
        // The stub server is shut down here, so the reads below rely on stored copies.
        server.after()
        assertEquals(400, png("c-al1").width)                       // the fetched copy, offline
        assertEquals(png("c-al1").getPixel(5, 5), png("c-al1").getPixel(9, 9))
        // c-al2 looks different from c-al1, so the kept copy is its own cover and not a reused
        // one.
        assertTrue(png("c-al2").getPixel(5, 5) != png("c-al1").getPixel(5, 5))
        // c-al3 was neither fetched nor kept, so with the server gone the provider has nothing to
        // serve and throws.
        assertThrows(FileNotFoundException::class.java) { png("c-al3") }
    }

    @Test
    fun playbackLogRecordsWhatThePlayerDid() {
        // A new process: StopLog has not been pointed at a folder yet.
        StopLog::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
        startAlbum().pause()
        val file = File(app().getExternalFilesDir(null), "playback-log.txt")
        // The log is written as playback goes on, so wait for the pause line before reading the
        // whole text.
        idleUntil { "PAUSE: asked" in file.readText() }
        val log = file.readText()
        for (line in listOf("service started", "play asked by", "song (new list, 1/3): Aurora Lane - Harbour Light", "PLAY: asked", "pause asked by"))
            assertTrue(line, line in log)
    }
}
