package app.bramp.android

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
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
