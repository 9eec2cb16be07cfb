package app.bramp.android

import androidx.media3.common.MediaItem

/** `contentType` for queue rows: all rows share one (null) content type. */
internal class QueueItemContentType(private val items: List<MediaItem>) : (Int) -> Any? {
  /**
   * An out-of-range index throws here instead of quietly returning null.
   */
  override fun invoke(index: Int): Any? {
    items[index] // evaluated only for its bounds check
    return null
  }
}
