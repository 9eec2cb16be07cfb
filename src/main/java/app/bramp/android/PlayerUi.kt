/*
 * Mirrors a Media3 MediaController's playback state into Compose snapshot state and forwards user
 * actions back to it. Each observable field starts from the controller's current value and is
 * refreshed in onEvents, so composables reading them recompose on changes. The text for the next
 * song and the play order are worked out from the controller's timeline and its repeat and shuffle
 * modes. Callers must call detach when finished, or the controller keeps this listener.
 */
package app.bramp.android

import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand

class PlayerUi(private val c: MediaController) : Player.Listener {
    /**
     * Setters are private, so these fields change only through onEvents.
     */
    var isPlaying by mutableStateOf(c.isPlaying); private set
    var current by mutableStateOf(c.currentMediaItem); private set
    var index by mutableIntStateOf(c.currentMediaItemIndex); private set
    var queue by mutableStateOf(items()); private set
    var shuffle by mutableStateOf(c.shuffleModeEnabled); private set
    var queueName by mutableStateOf(name()); private set
    var repeat by mutableIntStateOf(c.repeatMode); private set
    var order by mutableStateOf(playOrder()); private set
    var next by mutableStateOf(nextLine()); private set

    // A line describing what plays after the current song
    private fun nextLine(): String? {
        // With no current item there is nothing to describe, so the line is hidden.
        c.currentMediaItem ?: return null
        if (c.repeatMode == Player.REPEAT_MODE_ONE) return "Repeating this song"
        val nextIndex = c.nextMediaItemIndex
        // INDEX_UNSET means nothing follows under the current modes; queues whose name starts with
        // PlaybackService.RADIO_PREFIX get a different message than the end of a list.
        if (nextIndex == C.INDEX_UNSET) {
            return if (name()?.startsWith(PlaybackService.RADIO_PREFIX) == true) {
                "Next: finding more songs like this…"
            } else {
                "This is the last song in the list"
            }
        }
        val upcoming = c.getMediaItemAt(nextIndex).mediaMetadata
        fun format(title: CharSequence?, artist: CharSequence?) =
            "${artist?.let { "$it — " } ?: ""}${title ?: "?"}"
        return "Next: ${format(upcoming.title, upcoming.artist)}"
    }

    // The queue's title from the playlist metadata, or null when blank
    private fun name(): String? = c.playlistMetadata.title?.toString()?.takeIf { it.isNotBlank() }

    // The play order through the queue, honouring shuffle.
    private fun playOrder(): List<Int> {
        val tl = c.currentTimeline
        val out = ArrayList<Int>(tl.windowCount)
        var i = tl.getFirstWindowIndex(c.shuffleModeEnabled)
        // REPEAT_MODE_OFF ends the walk after the last window; the size cap is a further limit on
        // the count. With three windows and shuffle off this yields [0, 1, 2].
        while (i != C.INDEX_UNSET && out.size < tl.windowCount) {
            out.add(i)
            i = tl.getNextWindowIndex(i, Player.REPEAT_MODE_OFF, c.shuffleModeEnabled)
        }
        return out
    }

    /**
     * Runs after the property initializers above, so every field is set before the first callback.
     */
    init { c.addListener(this) }

    fun detach() = c.removeListener(this)

    override fun onEvents(player: Player, events: Player.Events) {
        isPlaying = c.isPlaying
        current = c.currentMediaItem
        index = c.currentMediaItemIndex
        shuffle = c.shuffleModeEnabled
        repeat = c.repeatMode
        queueName = name()
        next = nextLine()
        // Queue and order walk the whole timeline, so they are rebuilt only on the events that can
        // change them.
        if (events.contains(Player.EVENT_TIMELINE_CHANGED)) queue = items()
        if (events.containsAny(Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) order = playOrder()
    }

    // Prepares the player first if it is idle
    fun play() { if (c.playbackState == Player.STATE_IDLE) c.prepare(); c.play() }

    // Send one of the app's custom session commands through to the session.
    fun send(action: String, args: Bundle = Bundle.EMPTY) {
        // The caller's args travel as the command arguments; the command itself carries empty
        // extras.
        c.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
    }

    // The sleep timer's deadline as read from the session extras, or 0 if unset.
    fun sleepAt(): Long = c.sessionExtras.getLong(PlaybackService.EXTRA_SLEEP_AT, 0L)

    private fun items() = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }
}
