package app.bramp.android

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors

class MainActivity : ComponentActivity() {
    // Compose state, so the UI recomposes once the controller connects.
    private var controller by mutableStateOf<MediaController?>(null)
    private var ui by mutableStateOf<PlayerUi?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load the saved Eq state before composing the UI.
        Eq.load(this)
        setContent { App(controller, ui) }
    }

    override fun onStart() {
        super.onStart()
        // Connect to the playback service on each start; drop cached lists first.
        forgetLoadedLists()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // directExecutor runs this on whichever thread completes the future. Any connection
        // failure is swallowed, leaving controller and ui null.
        future.addListener({
            try {
                val c = future.get()
                // Stopped before the connection completed: onStop found nothing to release.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@addListener c.release()
                controller = c
                ui = PlayerUi(c)
            } catch (_: Throwable) {
            }
        }, MoreExecutors.directExecutor())
    }

    override fun onStop() {
        // Detach and close the connection when the activity is no longer in the foreground.
        ui?.detach()
        controller?.release()
        controller = null
        ui = null
        super.onStop()
    }
}
