/*
 * Holds one artist's id, name and number of albums as plain values.
 */
package app.bramp.android

data class Artist(val id: String, val name: String, val albumCount: Int)
