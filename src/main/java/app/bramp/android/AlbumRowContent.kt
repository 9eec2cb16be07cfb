/*
 * Renders one album row of a lazy list, chosen by index, and opens that album's page through the
 * open callback on tap.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AlbumRowContent(
    private val items: List<Album>,
    private val api: Subsonic,
    private val open: (Screen) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val a = items[index]
        AlbumRow(api, a) {
            open(Screen.AlbumPage(a.id, a.name))
        }
    }
}
