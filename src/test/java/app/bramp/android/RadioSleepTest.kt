package app.bramp.android

import android.os.Bundle
import android.os.Looper
import androidx.media3.session.MediaController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 12 and 17: radio and the sleep timer, through a MediaController on PlaybackService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class RadioSleepTest {
    @get:Rule val server = StubServer()
    private lateinit var service: PlaybackService
    private lateinit var c: MediaController

    @Before fun connect() { server.signIn(); service = bindPlaybackService(); c = connectController() }
    @After fun end() { c.release(); service.onDestroy() }

    private fun ids() = (0 until c.mediaItemCount).map { Library.songId(c.getMediaItemAt(it)) }

    @Test fun radioStartsFromCurrentSongAndTopsUp() {
        queueAlbums(service, c, "Northern Lights", 0, "al1")
        sendCommand(c, PlaybackService.CMD_RADIO)
        idleUntil { c.playlistMetadata.title == "Radio · Harbour Light" && c.mediaItemCount == 5 }
        // The seed stays; the server's similar songs follow it.
        assertEquals(listOf("s1", "s2", "s3", "s4", "s5"), ids())
        assertEquals("song:s2|radio:s1", c.getMediaItemAt(1).mediaId)
        // Three songs left: more are fetched, none already queued.
        c.seekTo(2, 0)
        idleUntil { c.mediaItemCount == 7 }
        assertEquals(listOf("s9", "s10"), ids().drop(5))
        // Clearing the radio queue leaves nothing to top up from.
        c.clearMediaItems()
        idleUntil { service.player.mediaItemCount == 0 }
        assertEquals("Radio · Harbour Light", service.player.playlistMetadata.title)
    }

    @Test fun sleepMinutesCountsDownFadesAndPauses() {
        val ui = PlayerUi(c)
        queueAlbums(service, c, "Moth Hour", 1, "al5")
        ui.play()
        idleUntil { c.isPlaying }
        sendCommand(c, PlaybackService.CMD_SLEEP, minutes(1))
        idleUntil { ui.sleepAt() > 0 }
        val left = ui.sleepAt() - System.currentTimeMillis()
        assertTrue("$left", left in 50_000..61_000)
        // Five seconds before the end the volume is fading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        idleUntil { service.player.volume < 0.7f }
        assertTrue(c.playWhenReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        idleUntil { !c.playWhenReady && ui.sleepAt() == 0L }
        assertEquals(1f, service.player.volume)
    }

    @Test fun sleepAtEndOfSongAndOff() {
        val ui = PlayerUi(c)
        queueAlbums(service, c, "Northern Lights", 0, "al1")
        ui.play()
        idleUntil { c.isPlaying }
        sendCommand(c, PlaybackService.CMD_SLEEP, minutes(-1))
        idleUntil { ui.sleepAt() == PlaybackService.SLEEP_END_OF_SONG }
        // Off: playback goes on into the next song.
        sendCommand(c, PlaybackService.CMD_SLEEP, minutes(0))
        idleUntil { ui.sleepAt() == 0L }
        c.seekTo(7_000)
        idleUntil(20_000) { c.currentMediaItemIndex == 1 && c.isPlaying }
        // End of song: it pauses at the end of this one.
        sendCommand(c, PlaybackService.CMD_SLEEP, minutes(-1))
        c.seekTo(5_000)
        idleUntil(20_000) { !c.playWhenReady && ui.sleepAt() == 0L }
        assertEquals(1, c.currentMediaItemIndex)
    }

    private fun minutes(n: Int) = Bundle().apply { putInt(PlaybackService.ARG_MINUTES, n) }
}
