/*
 * Draws one row of the downloads list from the collection and progress pair at the given index.
 * The row holds a 48 cover, the name on one ellipsized line, and a muted line joining the artist
 * with a song count. A check mark is added on the right when the download is complete.
 */
package app.bramp.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

/** An in-progress or finished download. Tapping opens its download page. */
@Composable
internal fun LazyItemScope.DownloadsTabItem(
    index: Int,
    items: List<Pair<Downloads.Collection, Downloads.Progress>>,
    open: (Screen) -> Unit,
) {
    // The index must be inside items, or the list access throws.
    val (c, p) = items[index]
    // Keying remember on open and c keeps one click lambda across recompositions until either
    // changes, so clickable is not handed a new lambda each time.
    val openItem = remember(open, c) { { open(Screen.DownloadPage(c.id, c.name)) } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = openItem)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A cover URI is built through CoverProvider only when coverArt is non-null; otherwise
        // null is passed.
        Cover(c.coverArt?.let { CoverProvider.uri(it).toString() }, 48)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Example: done 3 and total 10 while incomplete gives "3 of 10 songs"; once complete
            // it gives "10 songs".
            val songs = if (p.complete) "${p.total} songs" else "${p.done} of ${p.total} songs"
            // listOfNotNull drops a null artist, so the line then shows only the song count with
            // no separator.
            Text(
                listOfNotNull(c.artist, songs).joinToString(" · "),
                maxLines = 1,
                color = muted,
                fontSize = 12.sp,
            )
        }
        if (p.complete) Text("✓", color = amber)
    }
}
