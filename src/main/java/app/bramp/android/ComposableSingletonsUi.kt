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
    internal val albumPlay: @Composable RowScope.() -> Unit = @Composable {
        Text("▶ Play")
    }

    internal val albumShuffle: @Composable RowScope.() -> Unit = @Composable {
        Text("Shuffle")
    }

    internal val albumQueueAll: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Queue all")
    }

    internal val searchPlaceholder: @Composable () -> Unit = @Composable {
        Text("Artists, albums, songs")
    }

    /**
     * Three heading items for a lazy list, each passing a fixed label string to Section.
     */
    internal val artistsHeading: @Composable LazyItemScope.() -> Unit = @Composable {
        Section("ARTISTS")
    }

    internal val albumsHeading: @Composable LazyItemScope.() -> Unit = @Composable {
        Section("ALBUMS")
    }

    internal val songsHeading: @Composable LazyItemScope.() -> Unit = @Composable {
        Section("SONGS")
    }

    internal val artistPlayAll: @Composable RowScope.() -> Unit = @Composable {
        Text("▶ Play all")
    }

    internal val artistShuffle: @Composable RowScope.() -> Unit = @Composable {
        Text("Shuffle")
    }

    internal val playlistPlay: @Composable RowScope.() -> Unit = @Composable {
        Text("▶ Play")
    }

    internal val playlistShuffle: @Composable RowScope.() -> Unit = @Composable {
        Text("Shuffle")
    }

    internal val playlistQueueAll: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Queue all")
    }

    /**
     * Title of the remove-download confirmation, followed by plain Remove and Cancel button
     * labels.
     */
    internal val removeDownloadTitle: @Composable () -> Unit = @Composable {
        Text("Remove download?")
    }

    internal val removeDownloadConfirm: @Composable RowScope.() -> Unit = @Composable {
        Text("Remove")
    }

    internal val removeDownloadCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val newPlaylistPlaceholder: @Composable () -> Unit = @Composable {
        Text("New playlist")
    }

    internal val createPlaylist: @Composable RowScope.() -> Unit = @Composable {
        Text("Create")
    }

    internal val addToPlaylistCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * A vertical-ellipsis glyph drawn in the muted color at 20 sp, so a text-only button can serve
     * as an overflow trigger. The same glyph appears again further down as a separate value.
     */
    internal val playlistMenuButton: @Composable RowScope.() -> Unit = @Composable {
        Text("⋮", color = muted, fontSize = 20.sp)
    }

    internal val addAllToPlaylistItem: @Composable () -> Unit = @Composable {
        Text("Add all to playlist…")
    }

    internal val renameItem: @Composable () -> Unit = @Composable {
        Text("Rename…")
    }

    internal val deletePlaylistItem: @Composable () -> Unit = @Composable {
        Text("Delete playlist")
    }

    internal val renameTitle: @Composable () -> Unit = @Composable {
        Text("Rename playlist")
    }

    internal val renameConfirm: @Composable RowScope.() -> Unit = @Composable {
        Text("Rename")
    }

    internal val renameCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * Body text saying the playlist is removed from the server while its songs stay, shown
     * alongside the Delete and Cancel labels below.
     */
    internal val deleteText: @Composable () -> Unit = @Composable {
        Text("The playlist is deleted from the server (the songs stay). This cannot be undone.")
    }

    internal val deleteConfirm: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    internal val deleteCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val songMenuButton: @Composable RowScope.() -> Unit = @Composable {
        Text("⋮", color = muted, fontSize = 20.sp)
    }

    internal val playNextItem: @Composable () -> Unit = @Composable {
        Text("Play next")
    }

    internal val addToQueueItem: @Composable () -> Unit = @Composable {
        Text("Add to queue")
    }

    internal val addToPlaylistItem: @Composable () -> Unit = @Composable {
        Text("Add to playlist…")
    }

    internal val startRadioItem: @Composable () -> Unit = @Composable {
        Text("Start radio")
    }

    internal val removeFromPlaylistItem: @Composable () -> Unit = @Composable {
        Text("Remove from this playlist")
    }

    /**
     * The second argument to Icon is the content description that accessibility services read.
     * This icon keeps the default size, unlike the 36 dp Previous and Next icons further down.
     */
    internal val barNextIcon: @Composable () -> Unit = @Composable {
        Icon(BrampIcons.Next, "Next")
    }

    /**
     * Eq.settings.active is checked each time this lambda runs, so the label is amber when the
     * flag is true and muted otherwise, as of that composition.
     */
    internal val eqLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
                text = "EQ",
                color = if (Eq.settings.active) amber else muted,
                fontSize = 12.sp,
            )
    }

    internal val addToPlaylistLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Playlist", color = muted, fontSize = 12.sp)
    }

    internal val playerPreviousIcon: @Composable () -> Unit = @Composable {
        Icon(BrampIcons.Previous, "Previous", Modifier.size(36.dp))
    }

    internal val playerNextIcon: @Composable () -> Unit = @Composable {
        Icon(BrampIcons.Next, "Next", Modifier.size(36.dp))
    }

    internal val queueLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Queue")
    }

    internal val forgetLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Forget")
    }

    internal val resetToFlatLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Reset to flat")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Save…")
    }

    /**
     * Hint texts for the name, address and device-key inputs. The address and key strings are
     * example formats that are only displayed, never parsed here.
     */
    internal val nameLabel: @Composable () -> Unit = @Composable {
        Text("Name, e.g. Home")
    }

    internal val addressLabel: @Composable () -> Unit = @Composable {
        Text("Address, e.g. http://100.x.y.z:4747")
    }

    internal val deviceKeyLabel: @Composable () -> Unit = @Composable {
        Text("Device key (bk_…)")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Back")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
        // Sign out is drawn in the muted color, while Back keeps the default text color.
        Text("Sign out", color = muted)
    }
}
