package app.bramp.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtMost

// One lyrics line in the LazyColumn: a fixed-height, centered single line whose size,
// weight and color depend on whether it is the current, a past or an upcoming line.
private class LyricLineItem(
    private val items: List<LyricLine>,
    private val current: Int,
    private val base: Float,
    private val room: Float,
    private val wide100: List<Float>,
    private val lyrics: SongLyrics,
    private val lineH: Dp,
    private val seek: (Long) -> Unit,
    private val textStyle: TextStyle,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val line = items[i]
        val isCurrent = i == current
        // A negative current marks no line as past, so every line counts as upcoming.
        val isBefore = current >= 0 && i < current

        // Font size: the current line swells (1.33×). Text is centered on a fixed
        // line slot so the +33% grows around the middle; shrink per line (≤ 100%)
        // so it fits the available width.
        val eff = if (isCurrent) base * 1.33f else base
        // wide100[i] is the line's width at size 100, and width is taken as linear in size. For
        // example, wide100 = 1500 and eff = 24 give 360; with room = 300 the scale is about 0.83,
        // so the text is 20sp.
        val scale = (room / (wide100[i] * eff / 100f)).coerceAtMost(1f)

        // Color by state: current = amber, done = 35% white, upcoming = 80% white.
        val color = when {
            // Unsynced: no current line, so a uniform readable dim.
            !lyrics.synced -> Color.White.copy(alpha = 0.9f)
            isCurrent -> amber
            isBefore -> Color.White.copy(alpha = 0.35f)
            // Upcoming lines: a touch dimmer than white so they read as
            // secondary to the current line while staying legible.
            else -> Color.White.copy(alpha = 0.8f)
        }

        // A null target leaves the line without a click handler.
        val seekTarget = lyrics.seekTo(i)
        // Inside let, base is the modifier and shadows the font-size field; remember builds a new
        // handler only when seek or the target changes.
        val tapModifier = Modifier.fillMaxWidth().height(lineH).let { base ->
            if (seekTarget != null) base.clickable(onClick = remember(seek, seekTarget) { SeekOnClick(seek, seekTarget) }) else base
        }
        Box(tapModifier, contentAlignment = Alignment.Center) {
            // No wrapping and one line keep the text inside the fixed lineH slot.
            Text(
                // Blank line → ♪.
                text = line.text.ifEmpty { "♪" },
                color = color,
                fontSize = (eff * scale).sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = textStyle,
            )
        }
    }
}
