package app.bramp.android

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The replacement server of stubs/, started on a free loopback port with its state in a temporary folder. */
class StubServer : ExternalResource() {
    lateinit var url: String
    private lateinit var process: Process

    public override fun before() {
        val state = Files.createTempDirectory("stub").toFile()
        val script = File(System.getProperty("stubs.dir", "stubs"), "server.py")
        process = ProcessBuilder("python3", script.path, "--port", "0", "--state", state.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stub server did not start")
        url = "http://127.0.0.1:" + line.removePrefix("PORT").trim()
    }

    public override fun after() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    /** Signs the app in to this server, as the server screen's Connect does. */
    fun signIn(key: String = KEY) = Subsonic.save(app(), url, key, "Test server")

    fun api(key: String = KEY) = Subsonic(url, key)

    companion object {
        const val KEY = "test-key"
    }
}

fun app(): Application = ApplicationProvider.getApplicationContext()

/** Runs the main looper, moving the paused clock, until [done] holds. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Creates PlaybackService and lets bindService reach it, as Android would for a MediaController. */
fun bindPlaybackService(): PlaybackService {
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    val component = ComponentName(app(), PlaybackService::class.java)
    val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(component))
    shadowOf(app()).setComponentNameAndServiceForBindService(component, binder)
    return service
}

private fun token() = SessionToken(app(), ComponentName(app(), PlaybackService::class.java))

fun connectController(): MediaController {
    val future = MediaController.Builder(app(), token()).buildAsync()
    idleUntil { future.isDone }
    return future.get()
}

fun connectBrowser(): MediaBrowser {
    val future = MediaBrowser.Builder(app(), token()).buildAsync()
    idleUntil { future.isDone }
    return future.get()
}

/** Signs in (unless [signIn] is false) and binds PlaybackService before MainActivity starts; destroys the service afterwards. */
class Bound(private val server: StubServer, private val signIn: Boolean = true) : ExternalResource() {
    lateinit var service: PlaybackService
    override fun before() { if (signIn) server.signIn(); service = bindPlaybackService() }
    override fun after() = service.onDestroy()
    fun ids() = service.player.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId } }
}

/** Waits for [done] while both Compose and the main looper's clock move. */
internal fun ComposeTestRule.looperUntil(done: () -> Boolean) =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); done() }

/** Waits until the service's player holds [ids] (media ids) under the queue name [name]. */
internal fun ComposeTestRule.queued(app: Bound, name: String?, vararg ids: String) =
    looperUntil { app.service.player.playlistMetadata.title == name && app.ids() == ids.toList() }

internal fun ComposeTestRule.showing(text: String, substring: Boolean = false) =
    waitUntil(20_000) { seen(text, substring) > 0 }

internal fun ComposeTestRule.tapOn(text: String) {
    showing(text)
    // Scrolled into view first where it sits in a scrolling row or list.
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}


/** In a Compose test: waits until [done] holds, the main looper's clock and Compose's moving meanwhile. */
fun ComposeTestRule.uiUntil(timeoutMs: Long = 25_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    mainClock.advanceTimeBy(50)
    done()
}

/** How many nodes show [text] (all of it, or a part with [substring]). */
fun ComposeTestRule.seen(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().size

/** Taps the [i]th node that shows [text], once it is there. */
fun ComposeTestRule.press(text: String, i: Int = 0) {
    uiUntil { seen(text) > i }
    onAllNodesWithText(text)[i].performClick()
}

/** Queues [song] alone from [album]'s page (its ⋮, Add to queue) without playing it, then opens the player from the now-playing bar. */
fun ComposeTestRule.queueAndOpen(album: String, song: String) {
    press("Albums"); press(album)
    uiUntil { seen(song) > 0 }
    onNode(hasText("⋮") and hasAnyAncestor(hasText(song))).performClick()
    press("Add to queue")
    uiUntil { seen(song) == 2 }
    onAllNodesWithText(song).onLast().performClick()
}

/** Hands each intent the app sent to BrampDownloadService to it, as Android would. */
class DownloadServiceHost {
    var service: org.robolectric.android.controller.ServiceController<BrampDownloadService>? = null
    private var startId = 0

    fun deliver() {
        while (true) {
            val intent: Intent = shadowOf(app()).nextStartedService ?: return
            if (intent.component?.className != BrampDownloadService::class.java.name) continue
            val s = service ?: Robolectric.buildService(BrampDownloadService::class.java, intent).create().also { service = it }
            s.get().onStartCommand(intent, 0, ++startId)
        }
    }
}

/** Puts the device on a validated network: Wi-Fi (unmetered), else mobile data (metered). */
fun onNetwork(wifi: Boolean) {
    val cm = app().getSystemService(android.net.ConnectivityManager::class.java)!!
    shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED,
        if (wifi) android.net.ConnectivityManager.TYPE_WIFI else android.net.ConnectivityManager.TYPE_MOBILE,
        0, true, android.net.NetworkInfo.State.CONNECTED))
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(if (wifi) android.net.NetworkCapabilities.TRANSPORT_WIFI else android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    if (wifi) shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * An AudioTrack whose playback head moves with the clock while it plays, as a device's does.
 * Robolectric's own reports everything written as played at once, so songs race ahead of time.
 * Use with @Config(shadows = [PacedAudioTrack::class]).
 */
@org.robolectric.annotation.Implements(android.media.AudioTrack::class)
class PacedAudioTrack : org.robolectric.shadows.ShadowAudioTrack() {
    @org.robolectric.annotation.RealObject private lateinit var track: android.media.AudioTrack
    private var head = 0L
    private var at = 0L

    @org.robolectric.annotation.Implementation override fun getPlaybackHeadPosition(): Int {
        val now = android.os.SystemClock.uptimeMillis()
        if (track.playState == android.media.AudioTrack.PLAYSTATE_PLAYING) head += (now - at) * track.sampleRate / 1000
        at = now
        head = minOf(head, super.getPlaybackHeadPosition().toLong())
        return head.toInt()
    }

    @org.robolectric.annotation.Implementation override fun play() { super.play(); at = android.os.SystemClock.uptimeMillis() }

    @org.robolectric.annotation.Implementation override fun flush() { super.flush(); head = 0 }
}
