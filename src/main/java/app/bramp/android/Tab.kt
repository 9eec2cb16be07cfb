/*
 * Lists the app's tabs in order, each with a display label; the Favorites label begins with a star
 * character.
 */
package app.bramp.android

enum class Tab(val label: String) { Home("Home"), Playlists("Playlists"), Artists("Artists"), Albums("Albums"), Favorites("\u2605 Favorites"), Downloads("Downloads"), Search("Search") }
