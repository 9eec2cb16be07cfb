/*
 * Renders the artist at a list index as a tappable two-line row that opens that artist's page.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeArtistRowContent(private val items: List<Artist>, private val open: Function1<Screen, Unit>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val a = items[i]
    // A count of 1 reads "1 album", while 0 or 3 read "albums".
    TwoLineRow(a.name, "${a.albumCount} album" + (if (a.albumCount == 1) "" else "s")) { open(Screen.ArtistPage(a.id, a.name)) }
  }
}
