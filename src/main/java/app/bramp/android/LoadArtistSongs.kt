package app.bramp.android

/** Every song by an artist, via [Subsonic.artistSongs]. */
internal suspend fun loadArtistSongs(api: Subsonic, s: Screen.ArtistPage): List<Song> =
    api.artistSongs(s.id)
