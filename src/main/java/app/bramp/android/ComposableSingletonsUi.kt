/*
 * Holds ready-made composable lambdas, each created once when the object is first used and then
 * shared by every caller, so screens pass the same instance into a slot instead of building a new
 * lambda on each composition. The receiver type of each value decides which slot it fits. RowScope
 * values suit Material 3 Button content, LazyItemScope values suit lazy-list item content, and
 * plain ones suit title, text, menu-item and placeholder slots. Almost all of them show fixed
 * text, and only the EQ label reads outside state.
 */
package app.bramp.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every member is an internal val, so only this module can reach it. Values with the same text,
 * such as the several Cancel and Shuffle ones, are separate instances, so editing one leaves the
 * others unchanged.
 */
object ComposableSingletonsUi {
    internal val `lambda$1290235352`: @Composable RowScope.() -> Unit = @Composable {
        Text("▶ Play")
    }

    internal val `lambda$-2119515114`: @Composable RowScope.() -> Unit = @Composable {
        Text("Shuffle")
    }

    internal val `lambda$-54827925`: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Queue all")
    }

    internal val `lambda$-1901694337`: @Composable () -> Unit = @Composable {
        Text("Artists, albums, songs")
    }

    /**
     * Three heading items for a lazy list, each passing a fixed label string to Section.
     */
    internal val `lambda$308070778`: @Composable LazyItemScope.() -> Unit = @Composable {
        Section("ARTISTS")
    }

    internal val `lambda$-844500879`: @Composable LazyItemScope.() -> Unit = @Composable {
        Section("ALBUMS")
    }

    internal val `lambda$-721596942`: @Composable LazyItemScope.() -> Unit = @Composable {
        Section("SONGS")
    }

    internal val `lambda$-1984887412`: @Composable RowScope.() -> Unit = @Composable {
        Text("▶ Play all")
    }

    internal val `lambda$-2003346998`: @Composable RowScope.() -> Unit = @Composable {
        Text("Shuffle")
    }

    internal val `lambda$-1345531040`: @Composable RowScope.() -> Unit = @Composable {
        Text("▶ Play")
    }

    internal val `lambda$2032822114`: @Composable RowScope.() -> Unit = @Composable {
        Text("Shuffle")
    }

    internal val `lambda$-605024403`: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Queue all")
    }

    /**
     * Title of the remove-download confirmation, followed by plain Remove and Cancel button
     * labels.
     */
    internal val `lambda$1033059543`: @Composable () -> Unit = @Composable {
        Text("Remove download?")
    }

    internal val `lambda$-1944332272`: @Composable RowScope.() -> Unit = @Composable {
        Text("Remove")
    }

    internal val `lambda$-15400046`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val `lambda$1933353733`: @Composable () -> Unit = @Composable {
        Text("New playlist")
    }

    internal val `lambda$178254466`: @Composable RowScope.() -> Unit = @Composable {
        Text("Create")
    }

    internal val `lambda$1994994049`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * A vertical-ellipsis glyph drawn in the muted color at 20 sp, so a text-only button can serve
     * as an overflow trigger. The same glyph appears again further down as a separate value.
     */
    internal val `lambda$-2132200777`: @Composable RowScope.() -> Unit = @Composable {
        Text("⋮", color = muted, fontSize = 20.sp)
    }

    internal val `lambda$-1381500593`: @Composable () -> Unit = @Composable {
        Text("Add all to playlist…")
    }

    internal val `lambda$-1420990060`: @Composable () -> Unit = @Composable {
        Text("Rename…")
    }

    internal val `lambda$824596285`: @Composable () -> Unit = @Composable {
        Text("Delete playlist")
    }

    internal val `lambda$1887147715`: @Composable () -> Unit = @Composable {
        Text("Rename playlist")
    }

    internal val `lambda$-222795478`: @Composable RowScope.() -> Unit = @Composable {
        Text("Rename")
    }

    internal val `lambda$195093224`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * Body text saying the playlist is removed from the server while its songs stay, shown
     * alongside the Delete and Cancel labels below.
     */
    internal val `lambda$-2035338983`: @Composable () -> Unit = @Composable {
        Text("The playlist is deleted from the server (the songs stay). This cannot be undone.")
    }

    internal val `lambda$749241505`: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    internal val `lambda$-1386641697`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val `lambda$-1282919342`: @Composable RowScope.() -> Unit = @Composable {
        Text("⋮", color = muted, fontSize = 20.sp)
    }

    internal val `lambda$-580296982`: @Composable () -> Unit = @Composable {
        Text("Play next")
    }

    internal val `lambda$-2130957997`: @Composable () -> Unit = @Composable {
        Text("Add to queue")
    }

    internal val `lambda$207862386`: @Composable () -> Unit = @Composable {
        Text("Add to playlist…")
    }

    internal val `lambda$-1748284527`: @Composable () -> Unit = @Composable {
        Text("Start radio")
    }

    internal val `lambda$-2130139473`: @Composable () -> Unit = @Composable {
        Text("Remove from this playlist")
    }

    /**
     * The second argument to Icon is the content description that accessibility services read.
     * This icon keeps the default size, unlike the 36 dp Previous and Next icons further down.
     */
    internal val `lambda$520837956`: @Composable () -> Unit = @Composable {
        Icon(BrampIcons.Next, "Next")
    }

    /**
     * Eq.settings.active is checked each time this lambda runs, so the label is amber when the
     * flag is true and muted otherwise, as of that composition.
     */
    internal val `lambda$499637893`: @Composable RowScope.() -> Unit = @Composable {
        Text(
                text = "EQ",
                color = if (Eq.settings.active) amber else muted,
                fontSize = 12.sp,
            )
    }

    internal val `lambda$840949805`: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Playlist", color = muted, fontSize = 12.sp)
    }

    internal val `lambda$-421268907`: @Composable () -> Unit = @Composable {
        Icon(BrampIcons.Previous, "Previous", Modifier.size(36.dp))
    }

    internal val `lambda$-648489897`: @Composable () -> Unit = @Composable {
        Icon(BrampIcons.Next, "Next", Modifier.size(36.dp))
    }

    internal val `lambda$460163398`: @Composable RowScope.() -> Unit = @Composable {
        Text("Queue")
    }

    internal val `lambda$1768563906`: @Composable RowScope.() -> Unit = @Composable {
        Text("Forget")
    }

    internal val `lambda$-1041104968`: @Composable RowScope.() -> Unit = @Composable {
        Text("Reset to flat")
    }

    internal val `lambda$-444381746`: @Composable RowScope.() -> Unit = @Composable {
        Text("Save…")
    }

    /**
     * Hint texts for the name, address and device-key inputs. The address and key strings are
     * example formats that are only displayed, never parsed here.
     */
    internal val `lambda$2119060001`: @Composable () -> Unit = @Composable {
        Text("Name, e.g. Home")
    }

    internal val `lambda$-856652470`: @Composable () -> Unit = @Composable {
        Text("Address, e.g. http://100.x.y.z:4747")
    }

    internal val `lambda$1499775529`: @Composable () -> Unit = @Composable {
        Text("Device key (bk_…)")
    }

    internal val `lambda$-1311912001`: @Composable RowScope.() -> Unit = @Composable {
        Text("Back")
    }

    internal val `lambda$-1429987160`: @Composable RowScope.() -> Unit = @Composable {
        // Sign out is drawn in the muted color, while Back keeps the default text color.
        Text("Sign out", color = muted)
    }
}
