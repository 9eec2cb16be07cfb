package app.bramp.android

/**
 * Maps any playlist to null; the argument is never read.
 */
internal object HomeItems3Default1 : Function1<Playlist, Nothing?> {
  override fun invoke(it: Playlist): Nothing? = null
}
