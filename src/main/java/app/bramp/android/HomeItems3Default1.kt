package app.bramp.android

/**
 * Maps any playlist to null; the argument is never read.
 */
private object HomeItems3Default1 : Function1<Playlist, Nothing?> {
  override fun invoke(it: Playlist): Nothing? = null
}
