package app.bramp.android

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric is this app's host here, so this does the host's part and no more. It
 * starts the replacement server of stubs/ on a free loopback port, creates MainActivity as Android
 * would, with PlaybackService bound for the activity's MediaController, and writes a PNG of what
 * the screen shows to target/start.png. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @get:Rule val server = StubServer()

    @Test
    fun start() {
        println("Replacement server: ${server.url} (device key ${StubServer.KEY})")
        val service = bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { service.sessions.any { it.connectedControllers.isNotEmpty() } }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
    }
}
