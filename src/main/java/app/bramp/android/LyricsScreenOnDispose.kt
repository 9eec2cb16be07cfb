/*
 * Turns off the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package app.bramp.android

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class LyricsScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
