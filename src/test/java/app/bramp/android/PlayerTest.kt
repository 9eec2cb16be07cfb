/*
 * Drives PlaybackService's transport controls, shuffle, repeat and star through a MediaController,
 * read back through the app's PlayerUi. The helpers at the end queue whole albums through the
 * controller and send custom commands. They idle the main looper until the service reflects each
 * change. The star tests check both the current item's starred extra and the stub server,
 * including a refused request that should turn the star back off.
 */
package app.bramp.android

import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 6 and 9: the player's controls and its star, through a MediaController on PlaybackService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlayerTest {
    @get:Rule val server = StubServer()
    private lateinit var service: PlaybackService
    private lateinit var c: MediaController

    @Before fun connect() { server.signIn(); service = bindPlaybackService(); c = connectController() }
    @After fun end() { c.release(); service.onDestroy() }

    /**
     * Repeat is expected to cycle off, all, one and back to off, one CMD_REPEAT per step, with the
     * next-song line changing while one song repeats.
     */
    @Test fun playPauseNextPreviousRepeat() {
        val ui = PlayerUi(c)
        queueAlbums(service, c, "Northern Lights", 0, "al1")
        ui.play()
        idleUntil { c.isPlaying }
        assertEquals("Northern Lights", ui.queueName)
        assertEquals("song:s1|album:al1", ui.current?.mediaId)
        assertEquals("Next: Aurora Lane — Snowmelt", ui.next)
        c.pause(); idleUntil { !c.isPlaying }
        c.seekToNext(); idleUntil { ui.index == 1 }
        c.seekToPrevious(); idleUntil { ui.index == 0 }
        sendCommand(c, PlaybackService.CMD_REPEAT); idleUntil { ui.repeat == Player.REPEAT_MODE_ALL }
        sendCommand(c, PlaybackService.CMD_REPEAT)
        idleUntil { ui.repeat == Player.REPEAT_MODE_ONE && ui.next == "Repeating this song" }
        sendCommand(c, PlaybackService.CMD_REPEAT); idleUntil { ui.repeat == Player.REPEAT_MODE_OFF }
    }

    @Test fun shuffleKeepsCurrentSongFirst() {
        val ui = PlayerUi(c)
        // Four albums make nine songs, started at index 4; shuffle must put that song first and
        // keep a permutation of 0 to 8.
        queueAlbums(service, c, "Mix", 4, "al1", "al2", "al4", "al5")
        sendCommand(c, PlaybackService.CMD_SHUFFLE)
        idleUntil { ui.shuffle && ui.order.size == 9 }
        assertEquals(4, ui.order.first())
        assertEquals((0..8).toList(), ui.order.sorted())
        // A new queue that arrives while shuffle is on starts at its own start song.
        queueAlbums(service, c, "Mix", 6, "al1", "al2", "al4", "al5")
        idleUntil { ui.index == 6 && ui.order.first() == 6 }
        sendCommand(c, PlaybackService.CMD_SHUFFLE); idleUntil { !ui.shuffle }
    }

    @Test fun starFromPlayer() {
        queueAlbums(service, c, "Northern Lights", 0, "al1")
        sendCommand(c, PlaybackService.CMD_STAR)
        idleUntil { starred(c) == true && server.api().starred().any { it.id == "s1" } }
        // With ARG_ON false the command is expected to unstar; sent without arguments above, it
        // starred the song.
        sendCommand(c, PlaybackService.CMD_STAR, Bundle().apply { putBoolean(PlaybackService.ARG_ON, false) })
        idleUntil { starred(c) == false && server.api().starred().none { it.id == "s1" } }
    }

    @Test fun starRevertsWhenServerRefuses() {
        queueAlbums(service, c, "Northern Lights", 0, "al1")
        // Starts with false so the first change recorded is the turn to starred; a value equal to
        // the last one is not appended.
        val seen = mutableListOf(false)
        c.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                starred(c)?.let { if (it != seen.last()) seen += it }
            }
        })
        // A wrong key makes the server refuse the star, so the extra should go on, then back off.
        Subsonic.save(app(), server.url, "bad-key", "Test server")
        sendCommand(c, PlaybackService.CMD_STAR)
        idleUntil { seen == listOf(false, true, false) }
        // s2 was already starred on the stub and stays the only one.
        assertEquals(listOf("s2"), server.api().starred().map { it.id })
    }
}

/** Queues the songs of [albums] at [at] under [name], as the app's song lists do, and waits until
 *  the service's player has them (the controller shows them at once). */
internal fun queueAlbums(s: PlaybackService, c: MediaController, name: String, at: Int, vararg albums: String) {
    // Requires a saved sign-in; the !! throws otherwise.
    val api = Subsonic.saved(app())!!
    val items = albums.flatMap { a -> api.albumSongs(a).map { Library.songItem(api, it, "album:$a") } }
    c.setMediaItems(items.named(name), at, 0L)
    // Waits on the service's player, not the controller, which shows the items before the service
    // has them.
    idleUntil { s.player.mediaItemCount == items.size && s.player.currentMediaItemIndex == at }
}

/** Sends one of the app's custom commands, as PlayerUi.send does, and waits for its answer. */
internal fun sendCommand(c: MediaController, action: String, args: Bundle = Bundle.EMPTY) {
    // The command itself carries no extras; args travel separately, as the custom-command call
    // takes them.
    val done = c.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
    idleUntil { done.isDone }
    assertEquals(SessionResult.RESULT_SUCCESS, done.get().resultCode)
}

/**
 * Null when there is no current item or it has no extras; extras without the flag read as false.
 */
private fun starred(c: MediaController): Boolean? =
    c.currentMediaItem?.mediaMetadata?.extras?.getBoolean(Library.EXTRA_STARRED)
