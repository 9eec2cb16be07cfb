/*
 * Bundles separate lists of artists, albums and songs into one data-class value that compares by
 * content.
 */
package app.bramp.android

data class SearchResult(
  val artists: List<Artist>,
  val albums: List<Album>,
  val songs: List<Song>,
)
