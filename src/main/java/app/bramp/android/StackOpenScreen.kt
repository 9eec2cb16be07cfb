/*
 * Binds the screen stack so that openScreen can be used as a (Screen) -> Unit callback.
 */
package app.bramp.android

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class StackOpenScreen(private val stack: SnapshotStateList<Screen>) :
    (Screen) -> Unit {
    override fun invoke(screen: Screen) {
        openScreen(stack, screen)
    }
}
