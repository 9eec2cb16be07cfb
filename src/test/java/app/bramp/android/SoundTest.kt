package app.bramp.android

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.session.SessionCommand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** Jobs 15, 16 and 18 in the audio path PlaybackService builds: EQ, levelling and the visualizer's tap. */
@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @get:Rule val server = StubServer()
    private val flat = Eq.Settings(false, 0f, List(10) { 0f }, "Flat")

    private var service: PlaybackService? = null

    @After
    fun end() {
        service?.onDestroy()
        Eq.set(app(), flat)
        AudioTap.enabled = false
    }

    private fun play(id: String) = connectController().apply {
        setMediaItem(MediaItem.Builder().setMediaId(id).build())
        prepare()
        play()
    }

    /** The tone reaching the AudioTrack passes untouched, then the Bass Boost preset lowers it, crossfading. */
    @Test
    fun eqChangesWhatReachesTheSinkAndTheTap() {
        server.signIn()
        Eq.set(app(), flat)
        val bass = Eq.withPreset(flat, Eq.PRESETS.first { it.name == "Bass Boost" })
        val samples = ShortArray(22050 * 7)
        var n = 0
        // The sheet's preset button, pressed one second into the song.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (b.hasRemaining() && n < samples.size) samples[n++] = b.get()
            if (n >= 22050 && !Eq.settings.enabled) Eq.set(app(), bass)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        AudioTap.enabled = true    // as the Visualizer does while shown
        service = bindPlaybackService()
        play("song:s1")
        idleUntil(30_000) { n == samples.size }
        ShadowAudioTrack.removeAudioDataListener(listener)
        // The peak of each 256-frame block of the 440 Hz tone: 8999 as sent, about 5430 through Bass Boost.
        val peaks = (0 until n / 256).map { b -> (0 until 256).maxOf { abs(samples[b * 256 + it].toInt()) } }
        assertTrue(peaks.subList(1, 80).all { it > 8980 })
        assertTrue(peaks.takeLast(200).all { it in 5300..5560 })
        assertTrue(peaks.count { it in 5600..8900 } >= 4)
        // The tap holds the same equalized samples.
        val tap = FloatArray(4096)
        assertEquals(22050, AudioTap.latest(tap))
        assertEquals(5430f, tap.maxOf { abs(it) } * 32768, 130f)
    }

    /** Levelling takes the server's replayGain (the stub's WAVs carry no gain tags); Off gives full volume. */
    @Test
    fun levellingSetsTheVolumeFromTheGain() {
        server.signIn()
        service = bindPlaybackService()
        val controller = play("song:s1")
        idleUntil { abs(controller.volume - 0.49f) < 0.01f }   // trackGain -6.2 dB
        // The player's levelling button: Song, Album, Off.
        Levelling.setMode(app(), Levelling.Mode.Off)
        controller.sendCustomCommand(SessionCommand(PlaybackService.CMD_LEVELLING, Bundle.EMPTY), Bundle.EMPTY)
        idleUntil { controller.volume == 1f }
    }
}
