package app.bramp.android

/** Song-based EQ lookup: null means "nothing to go on" (or the lookup failed). */
internal suspend fun songEqLookup(api: Subsonic, id: String): SongEq? =
    runCatching { api.songEq(id) }.getOrNull()
