package app.bramp.android

/**
 * A playable track and the metadata that goes with it.
 */
data class Song(
  val id: String,
  val title: String,
  val artist: String,
  val album: String,
  val albumId: String?,
  val track: Int?,
  val duration: Int,
  val coverArt: String?,
  val starred: Boolean,
  /** ReplayGain dB, or null. */
  val gainDb: Float? = null,
)
