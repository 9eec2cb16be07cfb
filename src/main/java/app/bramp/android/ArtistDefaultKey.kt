package app.bramp.android

/**
 * Null key for every artist, so the list keys rows by position.
 */
private object ArtistDefaultKey : (Artist) -> Any? {
    override fun invoke(item: Artist): Any? = null
}
