package app.bramp.android

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** The live FFT analyser: log-spaced bar levels with falling peak caps,
 *  advanced from mono samples. */
internal class Spectrum(bars: Int) {
    // 4096-point FFT with a Hann window.
    private val size = FFT_SIZE
    private val window = FloatArray(size) { 0.5f - 0.5f * cos(2 * PI * it / size).toFloat() }
    private val windowSum = window.sum()
    private val re = FloatArray(size)
    private val im = FloatArray(size)
    private val cosT = FloatArray(size / 2) { cos(-2 * PI * it / size).toFloat() }
    private val sinT = FloatArray(size / 2) { sin(-2 * PI * it / size).toFloat() }
    /**
     * Bit reversal over 12 bits, since 4096 has 12 trailing zeros; size must stay a power of two.
     */
    private val bitRev = IntArray(size) { i -> Integer.reverse(i) ushr (32 - Integer.numberOfTrailingZeros(size)) }

    // Bar heights: instant attack, linear decay. The peak is a cap that
    // holds briefly at the crest, then falls slowly.
    val levels = FloatArray(bars)
    val peaks = FloatArray(bars)
    private val hold = FloatArray(bars)

    /** One update: [rate] Hz mono samples in, state advanced by [dt] seconds. */
    fun update(samples: FloatArray, rate: Int, dt: Float) {
        // samples must hold at least 4096 values; only the first 4096 are read.
        for (i in 0 until size) {
            bitRev[i].let { re[it] = samples[i] * window[i]; im[it] = 0f }
        }
        fft()
        // e.g. 48000 Hz gives about 11.7 Hz per bin.
        val binHz = rate / size.toFloat()
        for (b in levels.indices) {
            val (lo, hi) = barRange(b, levels.size, rate)
            // The bar's geometric midpoint, in bins.
            val place = (sqrt(lo * hi) / binHz).roundToInt().coerceAtMost(size / 2)
            // Peak magnitude over the bar's bin span, widened so that it
            // always includes the midpoint bin.
            val first = ceil(lo / binHz).toInt().coerceAtMost(place)
            // Clamping both ends to place keeps first at or below last, so even a bar narrower
            // than a bin reads one bin.
            val last = (hi / binHz).toInt().coerceIn(place, size / 2)
            var m = 0f
            for (k in first..last) {
                val mag = sqrt(re[k] * re[k] + im[k] * im[k])
                m = max(m, mag)
            }
            // The factor 2 makes a full-scale sine read as full scale
            // (the Hann window cuts it in half); 70 dB of range.
            val amp = toHeight(m * 2f / windowSum)
            set(b, amp, dt)
        }
    }

    /** Decay every bar toward the floor by [dt] seconds. */
    fun fall(dt: Float) {
        for (b in levels.indices) set(b, 0f, dt)
    }

    /** True once every peak has fallen to the floor. */
    fun silent(): Boolean = peaks.all { it <= 0f }

    private fun set(b: Int, target: Float, dt: Float) {
        // A bar rises instantly but falls 1.2 heights per second, so a full bar empties in about
        // 0.83 s.
        levels[b] = max(target, max(levels[b] - BAR_FALL * dt, 0f))
        if (levels[b] >= peaks[b]) {
            peaks[b] = levels[b]
            hold[b] = PEAK_HOLD // hold at the crest before falling
        } else if (hold[b] > 0f) {
            hold[b] -= dt
        } else {
            // After the 0.4 s hold the cap falls 0.5 per second, never below the bar.
            peaks[b] = max(peaks[b] - PEAK_FALL * dt, levels[b])
        }
    }

    // Textbook iterative radix-2 FFT, in place, no dependencies.
    private fun fft() {
        var len = 2
        while (len <= size) {
            val half = len / 2
            val step = size / len
            var i = 0
            while (i < size) {
                for (k in 0 until half) {
                    val c = cosT[k * step]
                    val s = sinT[k * step]
                    val j = i + k + half
                    val tre = re[j] * c - im[j] * s
                    val tim = re[j] * s + im[j] * c
                    re[j] = re[i + k] - tre
                    im[j] = im[i + k] - tim
                    re[i + k] += tre
                    im[i + k] += tim
                }
                i += len
            }
            len = len shl 1
        }
    }

    private fun barRange(b: Int, bars: Int, rate: Int): Pair<Float, Float> {
        val lo = LOW_HZ
        // Bars span 30 Hz to 16 kHz, lower for rates under about 35.6 kHz to stay below Nyquist;
        // e.g. 22050 Hz tops out near 9.9 kHz.
        val hi = min(HIGH_HZ, rate * 0.45f)
        val step = ln(hi / lo) / bars
        return lo * exp(step * b) to lo * exp(step * (b + 1))
    }

    private fun toHeight(amp: Float): Float {
        if (amp <= 0f) return 0f
        // -70 dB maps to 0 and 0 dB to 1; e.g. -35 dB gives 0.5.
        return ((20f * log10(amp) - FLOOR_DB) / -FLOOR_DB).coerceIn(0f, 1f)
    }
}
