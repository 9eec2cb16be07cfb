/*
 * Drives PlaybackService through a MediaController and checks the results on the StubServer. A
 * finished song shows up in the server's recent albums. A play that fails under a bad key waits in
 * the "outbox" preferences until a later signed-in report sends it. A new service restores the
 * saved queue, position, shuffle and repeat. Each test signs in, binds a fresh service and
 * connects a controller first, and releases the controller before destroying the service
 * afterwards.
 */
package app.bramp.android

import android.content.Context
import androidx.media3.common.Player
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

/** Jobs 19 and 20: plays reach the server (or wait in the outbox); the queue outlives the service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class ScrobbleResumeTest {
    @get:Rule val server = StubServer()
    private lateinit var service: PlaybackService
    private lateinit var c: MediaController

    @Before fun connect() { server.signIn(); service = bindPlaybackService(); c = connectController() }
    @After fun end() { c.release(); service.onDestroy() }

    /**
     * The id of the first album in the server's "recent" list, so a counted play is seen as its
     * album moving to the front.
     */
    private fun latestAlbum() = server.api().albums("recent").first().id
    /**
     * Waiting plays are kept as one string under "plays"; "[]" reads the same whether nothing was
     * ever stored or everything was sent.
     */
    private fun outbox() = app().getSharedPreferences("outbox", Context.MODE_PRIVATE).getString("plays", "[]")!!

    @Test fun playIsCountedAfterHalfTheSong() {
        queueAlbums(service, c, "Deep Water", 1, "al4")
        PlayerUi(c).play()
        idleUntil { c.isPlaying }
        // Before the song is counted, al1 is still the most recent album.
        assertEquals("al1", latestAlbum())
        idleUntil(30_000) { c.playbackState == Player.STATE_ENDED }
        idleUntil { latestAlbum() == "al4" }
    }

    @Test fun failedPlayWaitsInOutboxUntilNextReport() {
        queueAlbums(service, c, "Deep Water", 1, "al4")
        PlayerUi(c).play()
        idleUntil { c.isPlaying }
        // Saving a bad key makes the next report fail, so the play of s10 lands in the outbox
        // instead of on the server.
        Subsonic.save(app(), server.url, "bad-key", "Test server")
        idleUntil(20_000) { "s10" in outbox() }
        server.signIn()
        // The next "now playing" report sends the waiting play first.
        c.seekTo(0, 0); PlayerUi(c).play()
        idleUntil(20_000) { outbox() == "[]" }
        assertEquals("al4", latestAlbum())
    }

    @Test fun queuePositionAndModesRestoredByNewService() {
        queueAlbums(service, c, "Northern Lights", 2, "al1")
        PlayerUi(c).play()
        idleUntil { service.player.isPlaying && service.player.currentPosition > 1_000 }
        c.pause()
        sendCommand(c, PlaybackService.CMD_SHUFFLE)
        sendCommand(c, PlaybackService.CMD_REPEAT)
        // The controller is released before the service is destroyed, as in the After step, so the
        // new service can only rebuild from what the old one saved.
        c.release(); service.onDestroy()
        service = bindPlaybackService(); c = connectController()
        assertEquals("Northern Lights", c.playlistMetadata.title)
        assertEquals("song:s3|album:al1", c.currentMediaItem?.mediaId)
        assertTrue(c.currentPosition > 500)
        assertEquals(listOf(true, Player.REPEAT_MODE_ALL), listOf(c.shuffleModeEnabled, c.repeatMode))
        // With shuffle on, the restored shuffle order still begins at index 2, the song that was
        // playing.
        assertEquals(2, c.currentTimeline.getFirstWindowIndex(true))
        // Playback resumption: play on an empty player brings the saved queue back.
        c.clearMediaItems()
        idleUntil { service.player.mediaItemCount == 0 }
        c.play()
        idleUntil(20_000) { c.isPlaying && c.mediaItemCount == 3 && c.playlistMetadata.title == "Northern Lights" }
        assertEquals("song:s3|album:al1", c.currentMediaItem?.mediaId)
    }
}
