/*
 * Binds the screen stack and tab state so that jumpToTab can be passed around as a one-argument
 * tab callback.
 */
package app.bramp.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class StackJumpToTab(
    private val stack: SnapshotStateList<Screen>,
    private val tabState: MutableState<Tab>,
) : (Tab) -> Unit {
    override fun invoke(tab: Tab) {
        jumpToTab(stack, tabState, tab)
    }
}
