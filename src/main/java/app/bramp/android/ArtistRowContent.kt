/*
 * Renders one artist row of a lazy list, chosen by index, as the name over its album count, and
 * opens that artist's page on tap.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ArtistRowContent(
    private val items: List<Artist>,
    private val open: (Screen) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val a = items[index]
        TwoLineRow(a.name, "${a.albumCount} albums") {
            open(
                Screen.ArtistPage(a.id, a.name),
            )
        }
    }
}
