package app.bramp.android

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The tee's copy of what is playing: mono f32 frames in a ring, with the time of the last
 * write recorded. `latest()` reaches back `latencyMs` and returns the frames estimated to be
 * audible now; while disabled, each buffer costs only an @Volatile read.
 */
object AudioTap : TeeAudioProcessor.AudioBufferSink {
    /**
     * Must stay a power of two, because ring indices are masked with CAP - 1 rather than taken
     * modulo.
     */
    private const val CAP = 1 shl 17 // 131072 mono frames ≈ 3 s at 44.1 kHz
    @Volatile var enabled = false
    private var lastAt = 0L
    private var written = 0L
    @Volatile var latencyMs = 250L

    private val ring = FloatArray(CAP)
    private var rate = 44100
    private var channels = 2
    private var encoding = C.ENCODING_PCM_16BIT

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        synchronized(this) {
            // Both are clamped to at least 1, so dividing by channels in handleBuffer can never
            // divide by zero.
            rate = sampleRateHz.coerceAtLeast(1)
            channels = channelCount.coerceAtLeast(1)
            this.encoding = encoding
        }
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        // When disabled, the buffer is dropped before the lock is taken.
        if (!enabled) return
        // Reading through a duplicate leaves the caller's buffer position untouched. PCM samples
        // are little-endian.
        val b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        synchronized(this) {
            // A read and a write must never observe `written` mid-buffer — hence one lock.
            val width = when (encoding) {
                C.ENCODING_PCM_16BIT -> 2
                C.ENCODING_PCM_FLOAT -> 4
                else -> return // unknown layout: skip the buffer
            }
            // A trailing partial frame is ignored. For example, 4096 bytes of 16-bit stereo gives
            // 4096 / 4 = 1024 frames.
            val n = b.remaining() / (channels * width)
            for (i in 0 until n) {
                var s = 0f
                for (c in 0 until channels) {
                    // 16-bit samples are scaled by 1/32768 into [-1, 1), the same range as float
                    // PCM.
                    s += if (width == 2) b.short / 32768f else b.float
                }
                // Channels are averaged down to mono, and the mask wraps the write index around
                // the ring.
                ring[((written + i) and (CAP - 1L)).toInt()] = s / channels
            }
            written += n
            lastAt = SystemClock.uptimeMillis()
        }
    }

    /** Fills `out` with the most recent mono frames that have *reached the speakers* (now −
     *  latencyMs). Returns the sample rate, or 0 while nothing has been tee'd yet. */
    fun latest(out: FloatArray): Int = synchronized(this) {
        if (written == 0L) return 0
        // Walk forward from the last ring write by the time elapsed since, back by the latency,
        // and clamp to the frames actually written.
        val elapsed = (SystemClock.uptimeMillis() - lastAt).coerceAtLeast(0L)
        // For example, with written = 10000, 50 ms since the last write, latency 250 and rate
        // 44100: 10000 + (50 - 250) * 44100 / 1000 = 1180.
        val end = (written + (elapsed - latencyMs) * rate / 1000L).coerceIn(0L, written)
        for (i in out.indices) {
            val idx = end - out.size + i
            // Frames before the start or already overwritten by newer writes read as silence.
            out[i] = if (idx >= 0 && idx > written - CAP) ring[(idx and (CAP - 1L)).toInt()] else 0f
        }
        rate
    }
}
