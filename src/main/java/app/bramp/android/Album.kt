/*
 * Holds one album's listing fields; year and cover art may be absent.
 */
package app.bramp.android

data class Album(val id: String, val name: String, val artist: String, val year: Int?, val songCount: Int, val coverArt: String?)
