package app.bramp.android

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A Media3 AudioProcessor running a real-time EQ chain (a cascade of biquads) on
 * the decoded PCM.
 *
 * Threading: queueInput runs on the playback thread and reads the shared
 * [Eq.settings]; everything else here is single-threaded. A settings change
 * crossfades from the old chain to the new one.
 */
class EqProcessor : BaseAudioProcessor() {
  private var chain: EqChain? = null
  private var old: EqChain? = null
  private var fadeLeft = 0
  private var applied: Eq.Settings? = null
  private var fresh = true

  override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
    // Only 16-bit and float PCM are processed. The output format always equals the input format.
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
      inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
    ) {
      throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
    }
    return inputAudioFormat
  }

  override fun queueInput(inputBuffer: ByteBuffer) {
    val remaining = inputBuffer.remaining()
    if (remaining == 0) return
    // Same encoding and channels, so the output has exactly the input's size.
    val out = replaceOutputBuffer(remaining)
    val s = Eq.settings
    val fmt = inputAudioFormat // the negotiated format from onConfigure
    // Data-class equality means a value-equal Settings does not rebuild the chain.
    if (s != applied) {
      // fresh = the first settings after construction or onFlush: a change while
      // running crossfades, a fresh processor never fades.
      old = chain
      chain = if (s.active) EqChain(s, fmt.sampleRate, fmt.channelCount) else null
      // Switching between two bypass states has nothing to fade.
      fadeLeft = if (!fresh && (old != null || chain != null)) FADE else 0
      if (fadeLeft == 0) old = null
      applied = s
      fresh = false
    }
    val c = chain
    val o = old
    // Bypass copies the bytes unchanged.
    if (c == null && fadeLeft == 0) {
      out.put(inputBuffer)
      out.flip()
      return
    }
    val src = inputBuffer.order(ByteOrder.nativeOrder())
    val isFloat = fmt.encoding == C.ENCODING_PCM_FLOAT
    val ch = fmt.channelCount
    // For example, 4096 bytes of 16-bit stereo is 1024 frames.
    val frames = remaining / fmt.bytesPerFrame
    for (f in 0 until frames) {
      // k rises from 0 to 1 over FADE frames: the outgoing chain ramps down as the
      // new one ramps in; both run on every sample, so their state advances.
      val k = if (fadeLeft > 0) 1f - fadeLeft / FADE.toFloat() else 1f
      for (i in 0 until ch) {
        // Shorts are scaled into [-1, 1).
        val x = if (isFloat) src.getFloat() else src.getShort() / 32768f
        var y = if (c != null) c.run(i, x) else x
        if (fadeLeft > 0) {
          val yo = if (o != null) o.run(i, x) else x
          y = yo * (1f - k) + y * k
        }
        if (isFloat) {
          out.putFloat(y)
        } else {
          // The clamp makes boosted peaks saturate instead of wrapping; 1.2 becomes 32767.
          out.putShort((y * 32768f).coerceIn(-32768f, 32767f).toInt().toShort())
        }
      }
      if (fadeLeft > 0 && --fadeLeft == 0) old = null
    }
    out.flip()
  }

  /**
   * Old filter state is discarded, so the first buffer after a flush builds a chain without a
   * fade.
   */
  override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
    applied = null
    chain = null
    old = null
    fadeLeft = 0
    fresh = true
  }

  private companion object {
    // Crossfade length in frames (~46 ms at 44.1 kHz).
    const val FADE = 2048
  }
}
