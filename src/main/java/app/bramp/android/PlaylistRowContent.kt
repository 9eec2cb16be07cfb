/*
 * Renders the playlist at a list index as a tappable two-line row that opens that playlist's page.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlaylistRowContent(private val items: List<Playlist>, private val open: Function1<Screen, Unit>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val p = items[i]
    // The subtitle joins the song count and clock's rendering of the duration with a middle dot.
    TwoLineRow(p.name, "${p.songCount} songs \u00b7 " + clock(p.duration)) { open(Screen.PlaylistPage(p.id, p.name)) }
  }
}
