package app.bramp.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * The transport and queue glyphs, drawn locally as white vectors on a 24×24 viewport.
 */
object BrampIcons {
    /** Shuffle: two crossing strands, each ending in an arrowhead. */
    val Shuffle: ImageVector = lines("shuffle") {
        // The two strands run from x=3 and cross in curves between x=7 and x=16, ending at x=20.
        moveTo(3f, 7f)
        lineTo(7f, 7f)
        curveTo(11f, 7f, 12f, 17f, 16f, 17f)
        lineTo(20f, 17f)
        moveTo(3f, 17f)
        lineTo(7f, 17f)
        curveTo(11f, 17f, 12f, 7f, 16f, 7f)
        lineTo(20f, 7f)
        // The arrowheads are chevrons whose tips sit exactly on the strand ends at (20,7) and
        // (20,17).
        moveTo(17f, 4f)
        lineTo(20f, 7f)
        lineTo(17f, 10f)
        moveTo(17f, 14f)
        lineTo(20f, 17f)
        lineTo(17f, 20f)
    }

    /** Repeat: a loop of two arrows. */
    val Repeat: ImageVector = lines("repeat") {
        // The top arm rises from mid-height, rounds its corner and ends in a right-pointing arrow
        // at (19,7).
        moveTo(4f, 12f)
        lineTo(4f, 9f)
        quadTo(4f, 7f, 6f, 7f)
        lineTo(19f, 7f)
        moveTo(16f, 4f)
        lineTo(19f, 7f)
        lineTo(16f, 10f)
        // The bottom arm mirrors the top through the centre, ending in a left-pointing arrow at
        // (5,17).
        moveTo(20f, 12f)
        lineTo(20f, 15f)
        quadTo(20f, 17f, 18f, 17f)
        lineTo(5f, 17f)
        moveTo(8f, 14f)
        lineTo(5f, 17f)
        lineTo(8f, 20f)
    }

    /** Repeat one: the repeat loop with a small `1` inside. */
    val RepeatOne: ImageVector = lines("repeat-one") {
        // This is the same loop as Repeat. Keep the two in step when editing either one.
        moveTo(4f, 12f)
        lineTo(4f, 9f)
        quadTo(4f, 7f, 6f, 7f)
        lineTo(19f, 7f)
        moveTo(16f, 4f)
        lineTo(19f, 7f)
        lineTo(16f, 10f)
        moveTo(20f, 12f)
        lineTo(20f, 15f)
        quadTo(20f, 17f, 18f, 17f)
        lineTo(5f, 17f)
        moveTo(8f, 14f)
        lineTo(5f, 17f)
        lineTo(8f, 20f)
        // The `1` is a short flag up to the stem top, then a stem from y=10 to y=14 inside the
        // loop.
        moveTo(11f, 11f)
        lineTo(12.5f, 10f)
        lineTo(12.5f, 14f)
    }

    /** Drag handle: three equal bars at y=8/12/16 spanning x=5..19. */
    val Handle: ImageVector = lines("handle") {
        moveTo(5f, 8f); lineTo(19f, 8f)
        moveTo(5f, 12f); lineTo(19f, 12f)
        moveTo(5f, 16f); lineTo(19f, 16f)
    }

    /** Play: a filled triangle. */
    val Play: ImageVector = icon("play") {
        // The vertices are (8,5), (19,12) and (8,19), so the tip sits on the vertical midline
        // y=12.
        moveTo(8f, 5f)
        lineTo(19f, 12f)
        lineTo(8f, 19f)
        close()
    }

    /** Pause: two filled bars. */
    val Pause: ImageVector = icon("pause") {
        // Each bar is 4 wide, with a gap of 4 between them: x=6..10 and x=14..18.
        moveTo(6f, 5f); lineTo(10f, 5f); lineTo(10f, 19f); lineTo(6f, 19f); close()
        moveTo(14f, 5f); lineTo(18f, 5f); lineTo(18f, 19f); lineTo(14f, 19f); close()
    }

    /** Skip next: a triangle followed by a bar. */
    val Next: ImageVector = icon("next") {
        // The triangle tip at x=14.5 leaves a 1.5 gap before the bar at x=16.
        moveTo(6f, 6f); lineTo(14.5f, 12f); lineTo(6f, 18f); close()
        moveTo(16f, 6f); lineTo(18f, 6f); lineTo(18f, 18f); lineTo(16f, 18f); close()
    }

    /** Skip previous: next's mirror, with the bar at x=6. */
    val Previous: ImageVector = icon("previous") {
        // This is Next mirrored about x=12: 6↔18, 14.5↔9.5, and the bar 16..18↔6..8.
        moveTo(18f, 6f); lineTo(9.5f, 12f); lineTo(18f, 18f); close()
        moveTo(6f, 6f); lineTo(8f, 6f); lineTo(8f, 18f); lineTo(6f, 18f); close()
    }

    /** Filled white glyphs on a 24×24 viewport at 24dp. */
    private fun icon(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false,
        ).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ).build()

    /** Glyphs drawn as 2-wide white strokes with round caps and joins. */
    private fun lines(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false,
        ).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = null,
            fillAlpha = 1f,
            stroke = SolidColor(Color.White),
            strokeAlpha = 1f,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ).build()
}
