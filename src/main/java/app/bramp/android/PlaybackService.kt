package app.bramp.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import androidx.core.content.IntentCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ShuffleOrder
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.future

import org.json.JSONObject

// The player service: owns the ExoPlayer and the library session that media controllers
// browse and drive.
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    /**
     * Null before onCreate builds it and after onDestroy.
     */
    private var session: MediaLibrarySession? = null

    // Star, shuffle, repeat and radio, all in the overflow slot.
    // The icons are glyph codepoints.
    private fun buttons(): List<CommandButton> {
        val starred = starred(player.currentMediaItem)
        val shuffle = player.shuffleModeEnabled
        val repeat = player.repeatMode
        return listOf(
            CommandButton.Builder(if (starred) 0xFE838 else 0xE838)
                .setDisplayName(if (starred) "Remove from favorites" else "Add to favorites")
                .setSessionCommand(SessionCommand(CMD_STAR, Bundle.EMPTY))
                .setEnabled(Library.songId(player.currentMediaItem) != null)
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build(),
            CommandButton.Builder(if (shuffle) 0xE043 else 0xFE044)
                .setDisplayName(if (shuffle) "Shuffle on" else "Shuffle off")
                .setSessionCommand(SessionCommand(CMD_SHUFFLE, Bundle.EMPTY))
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build(),
            CommandButton.Builder(
                when (repeat) {
                    Player.REPEAT_MODE_ONE -> 0xE041
                    Player.REPEAT_MODE_ALL -> 0xE040
                    else -> 0xFE040
                }
            )
                .setDisplayName(
                    when (repeat) {
                        Player.REPEAT_MODE_ONE -> "Repeat one"
                        Player.REPEAT_MODE_ALL -> "Repeat all"
                        else -> "Repeat off"
                    }
                )
                .setSessionCommand(SessionCommand(CMD_REPEAT, Bundle.EMPTY))
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build(),
            // Radio needs a song to start from.
            CommandButton.Builder(0xE51E)
                .setDisplayName("Start radio from this song")
                .setSessionCommand(SessionCommand(CMD_RADIO, Bundle.EMPTY))
                .setEnabled(Library.songId(player.currentMediaItem) != null)
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build()
        )
    }

    /**
     * A failing child job does not cancel the other jobs in the scope. Work starts on the main
     * thread, where the player lives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Where the queue and the modes are kept between runs.
    internal lateinit var resume: Resume

    private lateinit var sleep: SleepTimer

    // Volume from loudness levelling.
    private var levelVolume = 1f

    // Volume from the sleep timer's fade; 1 when not fading.
    internal var fadeVolume = 1f

    /**
     * Created only after the player exists, since init registers it on the player.
     */
    internal inner class SleepTimer : Player.Listener {
        // Uptime when the timer runs out, SLEEP_END_OF_SONG for the end of the song, zero when off.
        var at = 0L
        val tick = Handler(Looper.getMainLooper())
        val check = SleepTimerCheck(this, this@PlaybackService)

        init {
            player.addListener(this)
        }

        /**
         * Positive minutes set a countdown, negative means at the end of the song, and zero
         * switches off.
         */
        fun set(minutes: Int) {
            // Turning off a timer that is already off is not logged.
            if (minutes != 0 || at != 0L) {
                StopLog.add(
                    when {
                        minutes > 0 -> "sleep timer set: $minutes min"
                        minutes < 0 -> "sleep timer set: end of song"
                        else -> "sleep timer off"
                    }
                )
            }
            // Cancels any running countdown and restores full volume first, so a fade from an
            // earlier timer cannot linger.
            tick.removeCallbacks(check)
            fadeVolume = 1f
            applyVolume()

            // End of song: the player pauses itself at the next song boundary.
            player.pauseAtEndOfMediaItems = minutes < 0

            at = when {
                // The Long literal keeps minutes * 60000 from overflowing Int.
                minutes > 0 -> SystemClock.uptimeMillis() + minutes * 60_000L
                minutes < 0 -> SLEEP_END_OF_SONG
                else -> 0L
            }
            // Runs the first check at once. SleepTimerCheck then reposts itself.
            if (minutes > 0) tick.post(check)
            // The session may be null before onCreate builds it or after onDestroy.
            session?.setSessionExtras(extras())
        }

        fun extras() = Bundle().apply {
            // Wall-clock time, so controllers can count down to it.
            putLong(EXTRA_SLEEP_AT, if (at > 0) System.currentTimeMillis() + (at - SystemClock.uptimeMillis()) else at)
        }

        // The pause at the end of the song has happened: the timer is done.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Only the pause that pauseAtEndOfMediaItems causes ends the end-of-song timer. A user
            // pause leaves it armed.
            if (at == SLEEP_END_OF_SONG && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) set(0)
        }
    }

    private inner class SleepCheck(val sleep: SleepTimer, val service: PlaybackService) : Runnable {
        override fun run() {
            val remaining = sleep.at - SystemClock.uptimeMillis()
            when {
                // set() removes pending checks, but a check already running can still see the
                // timer off.
                sleep.at == 0L -> Unit                      // switched off meanwhile: stop counting
                // Far from the end, the check runs every 10 s. Inside the last FADE_MS it runs
                // every 250 ms.
                remaining > FADE_MS -> sleep.tick.postDelayed(sleep.check, 10_000L)
                remaining > 0 -> {
                    // Linear fade. For example, 5000 ms left gives half volume.
                    service.fadeVolume = remaining.toFloat() / FADE_MS
                    service.applyVolume()
                    sleep.tick.postDelayed(sleep.check, 250L)
                }
                else -> {
                    // Pauses before set(0), which brings the fade volume back to 1, so the restore
                    // is not heard.
                    service.player.pause()
                    sleep.set(0)
                }
            }
        }
    }

    // Writes what the player does into the stop log.
    private inner class Diary : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val why = when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "asked (see the line above)"
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "another app took the audio"
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "headphones or Bluetooth disconnected"
                Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "remote"
                Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "end of song (sleep timer)"
                Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> "held up too long"
                else -> "reason $reason"
            }
            StopLog.add(
                (if (playWhenReady) "PLAY" else "PAUSE") +
                    ": " + why + ", at ${player.currentPosition / 1000} s"
            )
        }

        override fun onPlaybackSuppressionReasonChanged(reason: Int) {
            StopLog.add(
                when (reason) {
                    Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS ->
                        "held up: another app's sound for a moment"
                    Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "held up: no longer"
                    else -> "held up: reason $reason"
                }
            )
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Transitions to no item are not logged.
            val m = mediaItem?.mediaMetadata ?: return
            val why = when (reason) {
                Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "next"
                Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "chosen"
                Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "repeat"
                else -> "new list"
            }
            // The index is shown counting from 1.
            StopLog.add("song (${why}, ${player.currentMediaItemIndex + 1}/${player.mediaItemCount}): ${m.artist} - ${m.title}")
        }

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_ENDED -> StopLog.add("STOP: end of the list")
                Player.STATE_IDLE -> StopLog.add("idle (stopped or failed)")
                // Buffering is logged only when playback is wanted.
                Player.STATE_BUFFERING ->
                    if (player.playWhenReady) StopLog.add("waiting for data")
            }
        }
    }

    internal lateinit var player: ExoPlayer

    private val plays = PlayCounter()

    // Loudness levelling times the sleep fade, kept within 0..1.
    internal fun applyVolume() {
        // A level above 1 is clipped to 1, and the product never goes below 0.
        player.volume = (levelVolume * fadeVolume).coerceIn(0f, 1f)
    }

    // The gain the server put on the current song, if any.
    private fun serverGain(): Float? =
        player.currentMediaItem?.mediaMetadata?.extras?.getFloat(Library.EXTRA_GAIN, Float.NaN)?.takeIf { !it.isNaN() }

    override fun onCreate() {
        super.onCreate()
        val http = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(Downloads.playbackSource(this))
        player = ExoPlayer.Builder(this, TapRenderers(this))
            .setMediaSourceFactory(http)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                // true: the player handles audio focus itself
                true
            )
            .setHandleAudioBecomingNoisy(true)  // headphones out: pause
            .setWakeMode(C.WAKE_MODE_NETWORK)   // keep the wifi awake too, we are streaming
            .build()
        resume = Resume(this)
        Eq.load(this)
        // Needs the player, since SleepTimer registers itself on it.
        sleep = SleepTimer()
        StopLog.init(this)
        StopLog.add("service started")
        player.addListener(Diary())
        player.addListener(plays)
        // Keeps the session's buttons, the saved modes and the widget up to date.
        player.addListener(Buttons())
        // A song that cannot be played: move on instead of standing there in silence.
        player.addListener(SkipBroken())
        // Keep a few songs ahead while radio plays.
        player.addListener(RadioTopUp())
        // Picks the EQ for each new song when auto EQ is on.
        player.addListener(AutoEq())
        // The queue is restored after the listeners are added, so they see it as a timeline
        // change.
        restoreQueue()
        // Modes are loaded after the queue, so shuffle turning on finds the restored songs to
        // order.
        resume.loadModes(player)

        // Measures the output delay for the audio tap.
        player.addAnalyticsListener(OutputLatency())

        // The notification opens the app.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        session = MediaLibrarySession.Builder(this, player, Callback())
            .setSessionActivity(open)
            .setMediaButtonPreferences(buttons())
            .build()

        // The once-a-second counter starts only when the player and session exist.
        plays.start()
    }

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    // Swiped out of recent apps: pause and stop the service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        StopLog.add("swiped from recent apps (${if (player.playWhenReady) "playing" else "not playing"}): stops")
        // Pauses before stopping so the service does not end mid-playback.
        player.pause()
        stopSelf()
    }

    override fun onDestroy() {
        StopLog.add("service ended")
        // Stops the self-reposting tick before the player goes away.
        plays.stop()
        // The widget shows the last song as not playing.
        BrampWidget.show(this, player.mediaMetadata.title?.toString(), player.mediaMetadata.artist?.toString(),
            player.mediaMetadata.artworkUri, false)
        // Cancels the timer's callbacks and fade while the session still exists to receive the
        // extras.
        sleep.set(0)
        // The session is released before the player it wraps.
        session?.release()
        player.release()
        session = null
        // Cancels radio, star, scrobble and library jobs still pending.
        scope.cancel()
        super.onDestroy()
    }

    // The saved server; null before the first sign-in.
    internal fun api() = Subsonic.saved(this)

    // Put back the queue saved on the last run.
    private fun restoreQueue() {
        val api = api() ?: return
        val q = resume.load(api) ?: return
        setQueueName(q.name)
        player.setMediaItems(q.items, q.index, q.positionMs)
    }

    // The queue's name, kept as the playlist title.
    internal fun setQueueName(name: String?) {
        player.playlistMetadata = MediaMetadata.Builder().setTitle(name).build()
    }

    // What to draw on the home screen widget.
    private fun showOnWidget() {
        val m = player.currentMediaItem?.mediaMetadata
        BrampWidget.show(this, m?.title?.toString(), m?.artist?.toString(), m?.artworkUri, player.playWhenReady)
    }

    internal inner class AutoEq : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (!Eq.autoOn(this@PlaybackService)) return
            val id = Library.songId(mediaItem) ?: return
            val api = api() ?: return
            scope.launch { autoEqOnTransition(id, api) }
        }
    }

    private inner class Buttons : Player.Listener {
        override fun onEvents(eventPlayer: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_MEDIA_METADATA_CHANGED
                )
            ) {
                // Rebuilt so the star, shuffle and repeat states and the enabled flags follow the
                // player.
                session?.setMediaButtonPreferences(buttons())
            }
            // The modes are remembered like the queue.
            if (events.containsAny(Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
                resume.saveModes(player)
            }
            // The widget shows the song and whether it plays.
            if (events.containsAny(
                    Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_MEDIA_METADATA_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED
                )
            ) showOnWidget()
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            // Turning shuffle on reorders the queue with the current song first.
            if (shuffleModeEnabled) shuffleFromHere()
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Levelling reads the gain from the new tracks.
            levelVolume = Levelling.volume(tracks, Levelling.mode(this@PlaybackService), serverGain())
            applyVolume()
        }

        // A new queue that arrives with shuffle on gets shuffled from its start song.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // freshQueue is consumed by the first playlist change after a controller sets a queue.
            if (freshQueue && reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                freshQueue = false
                if (player.shuffleModeEnabled) shuffleFromHere()
            }
        }

    }

    private inner class SkipBroken : Player.Listener {
        private var inARow = 0

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only errors with no successful playback between them count as "in a row".
            if (isPlaying) inARow = 0  // playing again: start counting afresh
        }

        override fun onPlayerError(error: PlaybackException) {
            val name = player.currentMediaItem?.mediaMetadata?.title ?: "a song"
            // The server refused the stream because of its limit: skipping would be refused too,
            // so stop and say why.
            val full = busyMessage(error)
            if (full != null) {
                Log.i(TAG, "refused: $full")
                StopLog.add("stream limit refused \"$name\": $full")
                // A refusal is not a broken song, so it does not count toward the skips.
                inARow = 0
                Toast.makeText(this@PlaybackService, "$full Press play to try again.", Toast.LENGTH_LONG).show()
                return
            }
            // Skip to the next song, but give up after MAX_SKIPS errors in a row or at the end
            // of the list.
            Log.w(TAG, "can't play $name: ${error.errorCodeName}", error)
            StopLog.add("error on \"$name\": ${error.errorCodeName} ${error.cause?.message ?: ""}")
            // At most MAX_SKIPS skips in a row, and never more than the list length minus one. A
            // 3-song list therefore gives up after 2 skips, so a list where every song fails
            // cannot loop forever.
            if (++inARow <= minOf(MAX_SKIPS, player.mediaItemCount - 1) && player.hasNextMediaItem()) {
                Toast.makeText(this@PlaybackService, "Can't play $name: skipped", Toast.LENGTH_SHORT).show()
                // A playback error leaves the player idle, so after moving on it must be prepared
                // again and told to play.
                player.seekToNextMediaItem(); player.prepare(); player.play()
            } else {
                inARow = 0
                StopLog.add("gave up after $MAX_SKIPS errors in a row (or the end of the list): stopped")
                Toast.makeText(this@PlaybackService, "Can't play $name", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Counts what was heard of each song and reports it to the server.
    internal inner class PlayCounter : Player.Listener {
        private var announced = false
        var counted = false
        var heardMs = 0L
        var lastPos = 0L
        var songId: String? = null
        var ticks = 0
        val tick = Handler(Looper.getMainLooper())

        // Once a second: adds up the time heard, scrobbles the song once half of it was heard,
        // and now and then saves the position.
        private val every = object : Runnable {
            override fun run() {
                if (player.isPlaying) {
                    val pos = player.currentPosition
                    // Only forward progress is added, so going back in the song never subtracts
                    // heard time.
                    if (pos > lastPos) heardMs += pos - lastPos
                    lastPos = pos
                    val length = player.duration
                    // Scrobbles once at least half the duration has been heard. For a 240000 ms
                    // song that is after 120000 ms. An unknown duration (C.TIME_UNSET is negative)
                    // never counts.
                    if (!counted && length > 0 && heardMs * 2 >= length) {
                        counted = true
                        send(songId, true)
                    }
                    // While playing, the position is saved about every 30 ticks, which is roughly
                    // every 30 seconds.
                    if (++ticks % 30 == 0) resume.savePosition(player)
                }
                // Reposts itself every second even while paused; only stop() ends the loop.
                tick.postDelayed(this, 1000L)
            }
        }

        private val ticker = PlayCounterTicker(this@PlaybackService, this)

        fun start() = tick.post(ticker)

        fun stop() {
            tick.removeCallbacks(ticker)
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // The whole queue is saved on any timeline change.
            resume.save(player)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // The position is saved on every stop of playback.
            if (!isPlaying) resume.savePosition(player)
            if (isPlaying && !announced) {
                announced = true
                send(songId, false)
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            resume.savePosition(player)
            // A new list that starts with the same song keeps counting it.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED || Library.songId(mediaItem) != songId) {
                songId = Library.songId(mediaItem)
                heardMs = 0L
                lastPos = player.currentPosition
                counted = false
                // If the song is not playing yet, onIsPlayingChanged sends the "now playing"
                // report once it starts.
                announced = player.isPlaying
                if (announced) send(songId, false)
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // A seek or song change moves lastPos to the new position, so a jump is not counted as
            // time heard.
            lastPos = newPosition.positionMs
        }

        fun send(id: String?, submission: Boolean) {
            val api = api()
            if (api != null && id != null) {
                val time = System.currentTimeMillis()
                // The time is taken before the launch, so a slow IO dispatch does not shift it.
                // A failed play waits in PlaysOutbox and goes out before the next.
                scope.launch(Dispatchers.IO) { sendScrobble(this@PlaybackService, api, submission, id, time) }
            }
        }
    }

    // Keeps radio going: fetches more songs when only a few are left.
    internal inner class RadioTopUp : Player.Listener {
        var fetching = false

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // An emptied queue has no last song to fetch from.
            if (fetching || !radioOn() || player.mediaItemCount == 0) return
            // Fetches when RADIO_LOW or fewer songs are left counting the current one. For
            // example, with 20 songs at index 17, 20 - 17 = 3 triggers a fetch.
            if (player.mediaItemCount - player.currentMediaItemIndex > RADIO_LOW) return
            val last = Library.songId(player.getMediaItemAt(player.mediaItemCount - 1)) ?: return
            // Without a radio mark in the queue, the last song also serves as the seed.
            val seed = radioSeed() ?: last
            val api = api() ?: return
            // Stops a second fetch from starting while one is in flight. radioTopUpTransition
            // clears it once the fetch is done.
            fetching = true
            scope.launch { radioTopUpTransition(this@RadioTopUp, this@PlaybackService, last, seed, api) }
        }
    }

    // Tells the audio tap how far the output lags behind.
    private class OutputLatency : AnalyticsListener {
        override fun onAudioTrackInitialized(
            eventTime: AnalyticsListener.EventTime,
            audioTrackConfig: AudioSink.AudioTrackConfig
        ) {
            // Non-PCM encodings have no fixed frame size, so they leave the latency untouched.
            val bytes = when (audioTrackConfig.encoding) {
                C.ENCODING_PCM_16BIT -> 2
                C.ENCODING_PCM_24BIT -> 3
                C.ENCODING_PCM_FLOAT, C.ENCODING_PCM_32BIT -> 4
                else -> return
            }
            // The channel count is the number of bits set in the channel mask. It is kept at least
            // 1 so an empty mask cannot make the frame size zero.
            val frame = bytes * Integer.bitCount(audioTrackConfig.channelConfig).coerceAtLeast(1)
            // A zero sample rate would divide by zero, so the previous latency is left as it was.
            if (audioTrackConfig.sampleRate > 0) {
                // Output delay is the AudioTrack buffer in milliseconds plus a fixed 30 ms. For
                // example, 16-bit stereo gives a 4-byte frame, and a 176400-byte buffer at 44100
                // Hz gives 176400*1000/(4*44100) = 1000 ms, so the latency is 1030 ms.
                AudioTap.latencyMs = audioTrackConfig.bufferSize * 1000L /
                    (frame.toLong() * audioTrackConfig.sampleRate) + 30L
            }
        }
    }

    // The audio goes through the EQ and then to the tap.
    private class TapRenderers(context: Context) : DefaultRenderersFactory(context) {
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean
        ): AudioSink =
            DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf<AudioProcessor>(EqProcessor(), TeeAudioProcessor(AudioTap)))
                .build()
    }

    private inner class Callback : MediaLibrarySession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            Log.i(TAG, "connect from ${controller.packageName}")
            // Custom commands must be granted here, or controllers cannot send them. SLEEP and
            // LEVELLING have no button but are still allowed.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                .add(SessionCommand(CMD_STAR, Bundle.EMPTY))
                .add(SessionCommand(CMD_SHUFFLE, Bundle.EMPTY))
                .add(SessionCommand(CMD_REPEAT, Bundle.EMPTY))
                .add(SessionCommand(CMD_SLEEP, Bundle.EMPTY))
                .add(SessionCommand(CMD_LEVELLING, Bundle.EMPTY))
                .add(SessionCommand(CMD_RADIO, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .setMediaButtonPreferences(buttons())
                .setSessionExtras(sleep.extras())
                .build()
        }

        // Logs who asked for play, pause or stop.
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int
        ): Int {
            if (playerCommand == Player.COMMAND_PLAY_PAUSE) {
                StopLog.add("${if (player.playWhenReady) "pause" else "play"} asked by ${controller.packageName}")
            } else if (playerCommand == Player.COMMAND_STOP) {
                StopLog.add("stop asked by ${controller.packageName}")
            }
            // Only logs. The decision is left to the default handling.
            return super.onPlayerCommandRequest(session, controller, playerCommand)
        }

        override fun onMediaButtonEvent(
            session: MediaSession,
            controllerInfo: MediaSession.ControllerInfo,
            intent: Intent
        ): Boolean {
            val key = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
            // Only key-down is logged, so one press gives one line.
            if (key != null && key.action == KeyEvent.ACTION_DOWN) {
                StopLog.add("media button ${KeyEvent.keyCodeToString(key.keyCode)} from ${controllerInfo.packageName}")
            }
            return super.onMediaButtonEvent(session, controllerInfo, intent)
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                CMD_LEVELLING -> {
                    // Levelling is worked out again because its mode may have changed.
                    levelVolume = Levelling.volume(
                        player.currentTracks, Levelling.mode(this@PlaybackService), serverGain()
                    )
                    applyVolume()
                }
                // Off, then all, then one.
                CMD_REPEAT -> player.repeatMode = when (player.repeatMode) {
                    Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                    Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                    else -> Player.REPEAT_MODE_OFF
                }
                // Without ARG_ON the star toggles. With it, the star is set to that value.
                CMD_STAR -> star(if (args.containsKey(ARG_ON)) args.getBoolean(ARG_ON) else null)
                CMD_RADIO -> startRadio(args.getString(ARG_SONG))
                // A missing minutes argument means 0, which switches the timer off.
                CMD_SLEEP -> sleep.set(args.getInt(ARG_MINUTES, 0))
                CMD_SHUFFLE -> player.shuffleModeEnabled = !player.shuffleModeEnabled
                else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            Log.i(TAG, "root for ${browser.packageName}, recent ${params?.isRecent}")
            // A request for recent media gets the resume root instead of the full library.
            if (params != null && params.isRecent) {
                return Futures.immediateFuture(LibraryResult.ofItem(Library.resumeRoot(), params))
            }
            return Futures.immediateFuture(LibraryResult.ofItem(Library.root(), params))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            scope.future(Dispatchers.IO) {
                getChildren(parentId, page, pageSize, browser, params)
            }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> =
            scope.future(Dispatchers.IO) {
                getItem(mediaId)
            }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> =
            scope.future(Dispatchers.IO) {
                // Only the count is reported here. onGetSearchResult runs the search again to
                // return the items.
                searchLibrary(this@PlaybackService, session, browser, query, params)
            }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            scope.future(Dispatchers.IO) {
                searchResult(query, params)
            }

        // A new queue from a controller; onTimelineChanged shuffles it if shuffle is on.
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            scope.future(Dispatchers.IO) {
                // Sets freshQueue before the items reach the player, so the playlist change that
                // follows can shuffle them.
                resolveMediaItems(this@PlaybackService, mediaItems, startIndex, startPositionMs)
            }

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            scope.future(Dispatchers.IO) {
                // With nothing saved, the future fails and no queue is set.
                resumePlayback(this@PlaybackService, controller)
            }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<List<MediaItem>> =
            scope.future(Dispatchers.IO) {
                addMediaItems(mediaItems)
            }
    }

    // ---- radio ------------------------------------------------------------------------------

    // Is the queue a radio? Its name starts with RADIO_PREFIX.
    internal fun radioOn() = player.playlistMetadata.title?.toString()?.startsWith(RADIO_PREFIX) == true

    private fun startRadio(seed: String?) {
        val current = Library.songId(player.currentMediaItem)
        // An explicit seed wins over the current song. With neither, nothing happens.
        val from = seed ?: current ?: return
        val api = api() ?: return
        scope.launch {
            val got = startRadioGot(api, from)
            if (got == null) {
                Toast.makeText(this@PlaybackService, "Radio needs the server", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val (first, rest) = got
            val id = "$RADIO_FROM${first.id}"
            val songs = rest.map { Library.songItem(api, it, id) }
            // Shuffle is switched off so the radio plays in the order the server gave.
            player.shuffleModeEnabled = false
            setQueueName("${RADIO_PREFIX}${first.title}")
            // Compares against the song playing when the command came in, not when the fetch
            // finished.
            if (from == current) {
                // The seed is already playing: keep it and replace the rest of the queue.
                val keep = player.currentMediaItemIndex
                // The tail is removed first so that keep still points at the current song. After
                // both removals, the seed song is at index 0.
                if (keep + 1 < player.mediaItemCount) player.removeMediaItems(keep + 1, player.mediaItemCount)
                if (keep > 0) player.removeMediaItems(0, keep)
                player.addMediaItems(songs)
            } else {
                // The seed song goes first, starting from its beginning.
                player.setMediaItems(listOf(Library.songItem(api, first, id)) + songs, 0, 0)
                player.prepare()
            }
            player.play()
        }
    }

    // The song the radio was started from, read from the "|radio:" mark in the media ids.
    private fun radioSeed(): String? {
        for (i in 0 until player.mediaItemCount) {
            // The first item carrying the mark decides the seed. Items without it give an empty
            // string and are skipped.
            val id = player.getMediaItemAt(i).mediaId.substringAfter("|$RADIO_FROM", "")
            if (id.isNotEmpty()) return id
        }
        return null
    }

    // A 429 from the server means its stream limit was hit. Uses the server's own message,
    // else the devices named in the x-bramp-playing-on header.
    private fun busyMessage(error: PlaybackException): String? {
        var cause: Throwable? = error
        // Walks the cause chain, since the HTTP error can be nested inside the playback error.
        while (cause != null && cause !is HttpDataSource.InvalidResponseCodeException) cause = cause.cause
        val http = cause as? HttpDataSource.InvalidResponseCodeException ?: return null
        if (http.responseCode != 429) return null
        // A body that is not the expected JSON, or has no message, yields null rather than
        // throwing.
        val body = runCatching {
            JSONObject(String(http.responseBody, Charsets.UTF_8))
                .getJSONObject("subsonic-response").getJSONObject("error").getString("message")
        }.getOrNull()
        if (!body.isNullOrBlank()) return body
        val who = http.headerFields.entries
            .firstOrNull { it.key.equals("x-bramp-playing-on", ignoreCase = true) }?.value
            ?.firstOrNull()?.split(",")?.joinToString(", ") { Uri.decode(it) }
        return if (!who.isNullOrBlank()) "Already playing on $who." else "Already playing on another device."
    }

    // Keeps the current song first and shuffles the rest after it.
    private fun shuffleFromHere() {
        val n = player.mediaItemCount
        // With fewer than two songs there is nothing to reorder.
        if (n < 2) return
        // Clamped so an index outside 0..n-1 cannot go into the shuffle order.
        val k = player.currentMediaItemIndex.coerceIn(0, n - 1)
        // The current index comes first and all the others follow in random order. For example,
        // with n = 4 and k = 2, the order might be [2, 0, 3, 1].
        val order = (listOf(k) + (0 until n).filter { it != k }.shuffled()).toIntArray()
        // The uptime serves as the seed that DefaultShuffleOrder uses for its random placement of
        // songs added later.
        player.setShuffleOrder(ShuffleOrder.DefaultShuffleOrder(order, SystemClock.uptimeMillis()))
    }

    // Set when a controller sets a new queue.
    internal var freshQueue = false

    // Without a wanted value the star toggles.
    private fun star(on: Boolean?) {
        val index = player.currentMediaItemIndex
        val item = player.currentMediaItem ?: return
        val id = Library.songId(item) ?: return
        val want = on ?: !starred(item)
        // Works on the index and item read above, before the launch.
        setStar(index, item, want)     // the star turns now, not when the server answers

        scope.launch { starUpdate(index, this@PlaybackService, item, want, id) }
    }

    // Read from the song's own extras.
    private fun starred(item: MediaItem?) = item?.mediaMetadata?.extras?.getBoolean(Library.EXTRA_STARRED) == true

    // Marks the queue item itself, so every controller sees the change.
    internal fun setStar(index: Int, item: MediaItem, on: Boolean) {
        // The existing extras are copied, so the old item's Bundle is not changed.
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle.EMPTY).apply { putBoolean(Library.EXTRA_STARRED, on) }
        // The heart rating makes the item unequal to the old one (equals ignores extras), so the
        // player reports the change and controllers receive it.
        player.replaceMediaItem(index, item.buildUpon()
            .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).setUserRating(HeartRating(on)).build()).build())
    }

    companion object {
        private const val TAG = "BrampPlayback"

        const val CMD_LEVELLING = "app.bramp.LEVELLING"
        const val CMD_SLEEP = "app.bramp.SLEEP"

        // How long the volume fades out before the sleep timer stops playback.
        internal const val FADE_MS = 10_000L

        // Sleep timer value for "at the end of the song".
        const val SLEEP_END_OF_SONG = -1L

        const val ARG_MINUTES = "minutes"
        /**
         * The same key that extras() writes.
         */
        const val EXTRA_SLEEP_AT = "sleepAt"

        // Custom session commands.
        const val CMD_STAR = "app.bramp.STAR"
        const val CMD_SHUFFLE = "app.bramp.SHUFFLE"
        const val CMD_REPEAT = "app.bramp.REPEAT"
        const val CMD_RADIO = "app.bramp.RADIO"

        private const val RADIO_FROM = "radio:"

        const val ARG_ON = "on"

        const val ARG_SONG = "song"

        // How many broken songs are skipped in a row before giving up.
        private const val MAX_SKIPS = 10

        /**
         * radioOn() detects a radio by this title prefix, so changing it changes what counts as a
         * radio.
         */
        const val RADIO_PREFIX = "Radio · "

        // Radio is topped up when this many songs or fewer are left.
        private const val RADIO_LOW = 3
        internal const val RADIO_START = 25
        internal const val RADIO_MORE = 15
        internal const val RADIO_ANCHOR_ASK = 40
        internal const val RADIO_DRIFT_ASK = 10
    }
}
