package app.bramp.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One home rail: the rail's label as a section header over a horizontal row of its albums.
 * Empty rails show nothing; a failed load shows a hint only for the "recent" rail.
 */
internal class HomeTabItemContent(private val items: List<Pair<String, String>>, private val api: Subsonic, private val open: (Screen) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Each entry pairs a display label with the rail type sent to the API.
    val (label, type) = items[index]
    // Loaded under one key per rail type.
    val state = load("home:$type") { api.albums(type, 20) }
    // Binding to current lets the Failed and Done branches smart-cast the state.
    when (val current = state) {
      // Holds 200dp of space while loading so the rails below keep their place.
      Loaded.Loading ->
        Box( modifier = Modifier.fillMaxWidth().height(200.dp), )
      is Loaded.Failed ->
        if (type == "recent") {
          // A failure on any other rail renders nothing.
          Hint(current.message)
        }
      is Loaded.Done ->
        if (
          current.value.isNotEmpty()
        ) {
          Section(label)
          val albums = current.value
          LazyRow( contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), ) {
            // Keys come from AlbumKey; all album cards share one content type.
            items( count = albums.size, key = HomeTabKey(HomeTabAlbumId, albums), contentType = HomeTabContentType(HomeTabNoContentType, albums), ) { position ->
              val album = albums[position]
              // remember keeps one AlbumOpen until open or album changes.
              AlbumCard(api, album, remember(open, album) { OpenAlbumAction(open, album) })
            }
          }
        }
    }
  }
}
