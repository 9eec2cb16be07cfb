/*
 * Builds a fixed cascade of normalized biquad stages from an EQ settings value at construction,
 * one stage per nonzero band the sample rate can carry. It then filters one sample per call
 * through run. Each call scales the sample by the preamp factor and passes it through every stage
 * in order, updating that channel's history. Calls for a given channel must therefore arrive in
 * stream order.
 */
package app.bramp.android

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One channel-interleaved cascade of RBJ biquads (Audio EQ Cookbook), applied in DIRECT
 * FORM I, with separate filter state per channel. Given settings + rate + a sample
 * stream it is deterministic floating point.
 */
internal class EqChain(s: Eq.Settings, rate: Int, private val channels: Int) {
  /**
   * Converts dB to a linear amplitude factor; -6 dB gives about 0.501.
   */
  private val preamp = 10.0.pow(s.preampDb / 20.0)
  /**
   * Bands with 0 dB gain are skipped, as are bands at or above 45% of the rate; at 32000 Hz the
   * limit is 14400 Hz, so the 16000 Hz band is dropped.
   */
  private val coeffs: List<DoubleArray> =
    Eq.FREQS.indices
      .filter { s.gainsDb[it] != 0f && Eq.FREQS[it] < rate * 0.45f }
      .map { i ->
        val type =
          when (i) {
            0 -> LOW_SHELF
            9 -> HIGH_SHELF
            else -> PEAK
          }
        // Peaking bands use Q 1.41 and shelves 0.707; i is still the original band index after
        // filtering, so it selects the right frequency and gain.
        design(type, Eq.FREQS[i].toDouble(), if (type == PEAK) 1.41 else 0.707, s.gainsDb[i].toDouble(), rate.toDouble())
      }
  /**
   * One four-value history per stage and channel, found at stage * channels + channel.
   */
  private val state = Array(coeffs.size * channels) { DoubleArray(4) }

  // xn1, xn2, yn1, yn2
  fun run(
    ch: Int,
    x: Float,
  ): Float {
    var v = x * preamp
    for (b in coeffs.indices) {
      val c = coeffs[b]
      val s = state[b * channels + ch]
      val y = c[0] * v + c[1] * s[0] + c[2] * s[1] - c[3] * s[2] - c[4] * s[3]
      s[1] = s[0]
      s[0] = v
      s[3] = s[2]
      s[2] = y
      v = y
    }
    return v.toFloat()
  }

  companion object {
    const val LOW_SHELF = 0
    const val PEAK = 1
    const val HIGH_SHELF = 2

    /** RBJ normalized coefficients [b0, b1, b2, a1, a2]. */
    fun design(
      kind: Int,
      freq: Double,
      q: Double,
      gainDb: Double,
      rate: Double,
    ): DoubleArray {
      // A is the square root of the linear gain: +6 dB gives about 1.413.
      val a = 10.0.pow(gainDb / 40.0)
      val w = 2.0 * PI * freq / rate
      val sn = sin(w)
      val cs = cos(w)
      val alpha = sn / (2.0 * q)
      val beta = 2.0 * sqrt(a) * alpha
      // b0, b1, b2, a0, a1, a2
      val raw =
        when (kind) {
          PEAK -> {
            doubleArrayOf(1 + alpha * a, -2 * cs, 1 - alpha * a, 1 + alpha / a, -2 * cs, 1 - alpha / a)
          }

          LOW_SHELF -> {
            doubleArrayOf(
              a * ((a + 1) - (a - 1) * cs + beta),
              2 * a * ((a - 1) - (a + 1) * cs),
              a * ((a + 1) - (a - 1) * cs - beta),
              (a + 1) + (a - 1) * cs + beta,
              -2 * ((a - 1) + (a + 1) * cs),
              (a + 1) + (a - 1) * cs - beta,
            )
          }

          else -> {
            // HIGH_SHELF
            doubleArrayOf(
              a * ((a + 1) + (a - 1) * cs + beta),
              -2 * a * ((a - 1) + (a + 1) * cs),
              a * ((a + 1) + (a - 1) * cs - beta),
              (a + 1) - (a - 1) * cs + beta,
              2 * ((a - 1) - (a + 1) * cs),
              (a + 1) - (a - 1) * cs - beta,
            )
          }
        }
      val a0 = raw[3]
      // Dividing by a0 makes it 1, so five coefficients remain, in the order run reads them.
      return doubleArrayOf(raw[0] / a0, raw[1] / a0, raw[2] / a0, raw[4] / a0, raw[5] / a0)
    }
  }
}
