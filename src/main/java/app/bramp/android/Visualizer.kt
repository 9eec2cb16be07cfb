/*
 * Draws a live audio visualizer panel in Compose. Each frame, a loop copies the newest samples
 * from AudioTap into one reused buffer. In spectrum mode it feeds them to a shared Spectrum; in
 * scope mode it keeps them as a short trail of waveform slices. Each frame also increments a tick
 * so the Canvas redraws. The Canvas picks a drawing routine from the mode and the wrapped look
 * index: every spectrum look reads the same levels and peaks, and both scope looks read the same
 * trail. Gestures switch mode or look and save both to the "ui" preferences, and capture is
 * switched on only while the lifecycle is resumed.
 */
package app.bramp.android

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

private const val BARS = 32
internal const val FFT_SIZE = 4096 // sample buffer filled from the audio tap
internal const val BAR_FALL = 1.2f
internal const val PEAK_HOLD = 0.4f
internal const val PEAK_FALL = 0.5f
internal const val FLOOR_DB = -70f
internal const val LOW_HZ = 30f
internal const val HIGH_HZ = 16_000f
/**
 * At 44,100 Hz this is 1,764 samples per trace, taken from the tail of the FFT_SIZE buffer.
 */
private const val SCOPE_SECS = 0.04f // 40 ms of waveform on screen

// One spectrum, several renders. The analysis (Spectrum) stays shared;
// the "looks" change only the drawing.
private val SpectrumLooks = listOf("Amber", "LED", "Fire", "Neon")
private val ScopeLooks = listOf("Amber", "Phosphor")
private val AmberC = Color(0xFFF0A030)
private val LedGreen = Color(0xFF39FF5A)
private val LedYellow = Color(0xFFFFE53B)
private val LedRed = Color(0xFFFF3B3B)
private val Phosphor = Color(0xFF7CFF8A)

private enum class Mode { Spectrum, Scope }

/**
 * Tap the panel to flip spectrum <-> oscilloscope, and long-press to cycle the
 * current mode's look. Both choices are kept in the "ui" preferences.
 * Double-tap goes to [onDoubleTap]; captures only while RESUMED and stops
 * animating once playback has stopped and everything has fallen silent.
 */
@Composable
fun Visualizer(
    playing: Boolean,
    modifier: Modifier = Modifier,
    onDoubleTap: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    var mode by remember {
        // An out-of-range stored ordinal falls back to Spectrum instead of throwing.
        mutableStateOf(Mode.entries.getOrElse(prefs.getInt("visMode", 0)) { Mode.Spectrum })
    }
    // The raw count grows with every long press and is only wrapped at use, so one value serves
    // both modes' lists.
    var look by remember { mutableIntStateOf(prefs.getInt("visLook", 0)) }
    var nameShown by remember { mutableLongStateOf(0L) } // System.nanoTime() of last change

    val looksForMode = if (mode == Mode.Spectrum) SpectrumLooks else ScopeLooks
    // floorMod keeps the index in range even for a negative stored value; look 5 gives index 1 for
    // the four spectrum looks and index 1 for the two scope looks.
    val lookIndex = Math.floorMod(look, looksForMode.size)

    // Capture only while the screen is resumed.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val active = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed on active, so each change disposes first, clearing the flag, before the new effect
    // sets it; leaving composition also turns capture off.
    DisposableEffect(active) {
        AudioTap.enabled = active
        onDispose { AudioTap.enabled = false }
    }
    // These three objects are mutated in place, which Compose does not observe; the tick below is
    // what makes each new frame visible.
    val spectrum = remember { Spectrum(BARS) }
    val fft = remember { FloatArray(FFT_SIZE) }
    val trail = remember { ArrayDeque<FloatArray>() }
    var tick by remember { mutableLongStateOf(0L) }
    var rate by remember { mutableIntStateOf(44_100) }

    // A change to any key restarts the loop with last reset to zero, so the first frame after a
    // restart assumes a 1/60 s step.
    LaunchedEffect(playing, active, mode) {
        if (!active) return@LaunchedEffect
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                val dt = if (last == 0L) 1f / 60f else ((now - last) / 1e9f).coerceAtMost(.1f)
                last = now
                // When not playing, no samples are read and the falling branch runs.
                val sr = if (playing) AudioTap.latest(fft) else 0
                if (sr > 0) {
                    rate = sr
                    if (mode == Mode.Spectrum) {
                        spectrum.update(fft, sr, dt)
                    } else {
                        // The slice length follows the sample rate: 44,100 Hz gives 1,764 samples
                        // and 8,000 Hz gives 320, clamped to 64..4,096. The copy is needed because
                        // fft is overwritten on the next frame.
                        val n = (sr * SCOPE_SECS).toInt().coerceIn(64, FFT_SIZE)
                        trail.addLast(fft.copyOfRange(FFT_SIZE - n, FFT_SIZE))
                        // Up to four traces are kept, the newest last; phosphorScope fades the
                        // older ones.
                        while (trail.size > 4) trail.removeFirst()
                    }
                } else {
                    spectrum.fall(dt) // graceful: bars/trail empty out rather than freeze
                    // One trace is dropped per silent frame, so a full trail empties within four
                    // frames.
                    if (trail.isNotEmpty()) trail.removeFirst()
                }
                tick++
            }
            // Checked after each frame; while playing is true the loop never ends, and after it
            // ends only a key change restarts it.
            if (!playing && spectrum.silent() && trail.isEmpty()) return@LaunchedEffect
        }
    }

    // Show the look name briefly after a change, then hide it.
    LaunchedEffect(nameShown) {
        // A new nameShown value restarts this effect and cancels the pending delay, so each
        // gesture shows the label for a full two seconds.
        if (nameShown > 0L) {
            delay(2000)
            nameShown = 0L
        }
    }

    Box(
        modifier = modifier.pointerInput(Unit) {
            // With a null onDoubleTap the double-tap handler is left out. A tap switches mode,
            // resets the look to the first one and clears the trail, and it writes both
            // preferences in one edit.
            detectTapGestures(
                onDoubleTap = onDoubleTap?.let { cb -> { _: Offset -> cb() } },
                onLongPress = {
                    look++
                    prefs.edit().putInt("visLook", look).apply()
                    nameShown = System.nanoTime()
                },
                onTap = {
                    mode = if (mode == Mode.Spectrum) Mode.Scope else Mode.Spectrum
                    look = 0
                    trail.clear() // a stale trace is never useful across a shape change
                    prefs.edit().putInt("visMode", mode.ordinal).putInt("visLook", 0).apply()
                    nameShown = System.nanoTime()
                },
            )
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The draw block reads tick here, so each increment invalidates the drawing; tick
            // starts at zero and only grows, so the early return does not trigger.
            if (tick < 0) return@Canvas
            drawRect(Color(0xFF0C0C0F)) // every look sits on the same dark background
            if (mode == Mode.Spectrum) when (lookIndex) {
                0 -> amberBars(spectrum)
                1 -> ledBars(spectrum)
                2 -> fireBars(spectrum)
                else -> neonBars(spectrum)
            } else when (lookIndex) {
                0 -> amberScope(trail)
                else -> phosphorScope(trail)
            }
        }
        if (nameShown > 0L) {
            // lookIndex is already wrapped for looksForMode, so this lookup stays in range.
            val label = (if (mode == Mode.Spectrum) "Spectrum" else "Oscilloscope") +
                " \u00b7 " + looksForMode[lookIndex]
            Text(
                label,
                Modifier.align(Alignment.TopStart).padding(10.dp),
                color = muted,
                fontSize = 12.sp,
            )
        }
    }
}

/** Left edge and width of bar [i] out of [n], separated by [gap]. */
private fun DrawScope.bar(i: Int, n: Int, gap: Float): Pair<Float, Float> {
    // Example: width 320 px, 32 bars, 3 px gap gives (320 - 93) / 32 ≈ 7.1 px per bar, and bar i
    // starts at i × 10.1 px.
    val w = ((size.width - (n - 1) * gap) / n).coerceAtLeast(1f)
    return i * (gap + w) to w
}

private fun DrawScope.amberBars(s: Spectrum) {
    val h = size.height
    val gap = 3.dp.toPx()
    for (i in s.levels.indices) {
        val (x, w) = bar(i, s.levels.size, gap)
        val top = s.levels[i] * h
        // Levels are scaled by the panel height; a bar under one pixel tall is skipped.
        if (top >= 1f) drawRect(AmberC, Offset(x, h - top), Size(w, top))
        if (s.peaks[i] > 0f) {
            val py = s.peaks[i] * h
            // minOf keeps the 3 px peak marker above the bottom edge even when the peak is tiny.
            drawRect(Color(0xCCE8E8EC), Offset(x, minOf(h - py, h - 3f)), Size(w, 3f))
        }
    }
}

/**
 * The colour depends on a segment's height in the column: the top fifth is red, 55–80% is yellow,
 * and the rest is green.
 */
private fun ledColor(frac: Float): Color = when {
    frac >= .80f -> LedRed
    frac >= .55f -> LedYellow
    else -> LedGreen // dim/lit is applied per segment by amplitude, not position
}

private fun DrawScope.ledBars(s: Spectrum) {
    val h = size.height
    // About one segment per 9 dp, between 6 and 40; for example, 180 px at 2× density gives 10
    // segments of 18 px, each filled 14 px.
    val segs = (h / 9.dp.toPx()).toInt().coerceIn(6, 40)
    val segH = h / segs
    val segFill = (segH - 2.dp.toPx()).coerceAtLeast(1f)
    for (i in s.levels.indices) {
        val (x, w) = bar(i, s.levels.size, 4.dp.toPx())
        val level = (s.levels[i] * segs).roundToInt()
        val peak = (s.peaks[i] * segs).roundToInt()
        for (k in 0 until segs) {
            val c = ledColor((k + .5f) / segs)
            // A segment is lit below the level, and so is the single segment holding the peak:
            // peak 7 lights index 6.
            val on = k < level || (peak > 0 && k + 1 == peak)
            drawRect(
                if (on) c else c.copy(alpha = .08f),
                Offset(x, h - segH * (k + 1) + 1f),
                Size(w, segFill),
            )
        }
    }
}

private fun DrawScope.fireBars(s: Spectrum) {
    val h = size.height
    // The gradient spans the whole panel, so short bars show only the deep base and only tall bars
    // reach the pale tip.
    val grad = Brush.verticalGradient(
        0f to Color(0xFFFFF3B0), // pale tip
        .25f to Color(0xFFFFA500), // orange
        .55f to Color(0xFFFF4500), // red-orange
        1f to Color(0xFF7A0000), // deep red base
        startY = 0f, endY = h,
    )
    for (i in s.levels.indices) {
        val (x, w) = bar(i, s.levels.size, 3.dp.toPx())
        val top = s.levels[i] * h
        if (top < 1f) continue
        val y = h - top
        // Soft glow around the flame tip.
        drawRect(Color(0x26FFA040), Offset(x - 3f, y - 6f), Size(w + 6f, 12f))
        drawRect(grad, Offset(x, y), Size(w, top))
        drawRect(Color(0xE6FFE0A0), Offset(x, y), Size(w, minOf(3f, top)))
    }
}

private fun DrawScope.neonBars(s: Spectrum) {
    val h = size.height
    val mid = h / 2f
    val cyan = Brush.verticalGradient(
        0f to Color(0xFFFF2BD6), // hot pink cap
        .5f to Color(0xFF00E5FF), // cyan center
        1f to Color(0xFFFF2BD6),
        startY = 0f, endY = h,
    )
    // The horizontal center axis.
    drawRect(Color(0x5900E5FF), Offset(0f, mid - .5f), Size(size.width, 1f))
    for (i in s.levels.indices) {
        val (x, w) = bar(i, s.levels.size, 3.dp.toPx())
        // Levels scale half the height, so each bar is mirrored above and below the centre axis.
        val half = s.levels[i] * mid
        if (half >= .5f) drawRect(cyan, Offset(x, mid - half), Size(w, half * 2f))
    }
}

/** Draw min/max columns of width [step] from [samples], around the zero line. */
private fun DrawScope.columns(
    samples: FloatArray,
    step: Float,
    amp: Float,
    color: Color,
    glow: Color?,
) {
    val mid = size.height / 2f
    val steps = (size.width / step).toInt().coerceAtLeast(1)
    for (x in 0 until steps) {
        // Column x covers samples [i0, i1), with at least one sample. Example: 1,764 samples
        // across 200 columns gives about 8.8 samples per column.
        val i0 = samples.size * x / steps
        val i1 = (samples.size * (x + 1) / steps).coerceAtLeast(i0 + 1).coerceAtMost(samples.size)
        // Seeding with the preceding sample joins adjacent columns, so steep edges draw without
        // gaps.
        var hi = samples[(i0 - 1).coerceAtLeast(0)]
        var lo = hi
        for (i in i0 until i1) {
            lo = minOf(lo, samples[i])
            hi = maxOf(hi, samples[i])
        }
        // Clamping to ±1 keeps overdriven samples inside the panel; positive values plot upward.
        val yTop = mid - hi.coerceIn(-1f, 1f) * amp
        val yBot = mid - lo.coerceIn(-1f, 1f) * amp
        val px = x * step
        glow?.let { drawRect(it, Offset(px - 2f, yTop - 2f), Size(step + 4f, yBot - yTop + 4f)) }
        // The 1.5 px minimum keeps a flat signal visible.
        drawRect(color, Offset(px, yTop), Size(step, maxOf(yBot - yTop, 1.5f)))
    }
}

private fun DrawScope.amberScope(trail: ArrayDeque<FloatArray>) {
    val mid = size.height / 2f
    drawRect(AmberC.copy(alpha = .20f), Offset(0f, mid), Size(size.width, 1f)) // zero line
    // Only the newest trace is drawn, filling 90% of half the height.
    trail.lastOrNull()?.let { columns(it, 2f, mid * .9f, AmberC, null) }
}

private fun DrawScope.phosphorScope(trail: ArrayDeque<FloatArray>) {
    val w = size.width
    val h = size.height
    val mid = h / 2f
    // dim graticule: the grid lines of an oscilloscope face
    val grid = Phosphor.copy(alpha = .08f)
    // Ten vertical and eight horizontal divisions.
    for (i in 1 until 10) drawRect(grid, Offset(w * i / 10f, 0f), Size(1f, h))
    for (i in 1 until 8) drawRect(grid, Offset(0f, h * i / 8f), Size(w, 1f))
    drawRect(Phosphor.copy(alpha = .18f), Offset(0f, mid), Size(w, 1f))
    trail.forEachIndexed { idx, line ->
        val last = idx == trail.size - 1
        val amp = mid * .9f
        if (last) {
            // The newest trace gets a glow; older ones fade with age.
            columns(line, 2f, amp, Phosphor, Phosphor.copy(alpha = .12f))
        } else {
            // Older traces use wider 4 px columns, and their alpha rises with age order: with four
            // traces the oldest is 0.06, then 0.12 and 0.18.
            columns(line, 4f, amp, Phosphor.copy(alpha = .06f * (idx + 1)), null)
        }
    }
}
