/*
 * Holds one playlist's id, name, song count and duration.
 */
package app.bramp.android

data class Playlist(val id: String, val name: String, val songCount: Int, val duration: Int)
