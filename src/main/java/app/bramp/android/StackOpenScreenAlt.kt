/*
 * Holds one stack and forwards each screen it receives to openScreen on that stack.
 */
package app.bramp.android

import androidx.compose.runtime.snapshots.SnapshotStateList

private class StackOpenScreenAlt(private val stack: SnapshotStateList<Screen>) :
    (Screen) -> Unit {
    override fun invoke(screen: Screen) {
        openScreen(stack, screen)
    }
}
