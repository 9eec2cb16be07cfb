package app.bramp.android

import androidx.compose.ui.graphics.Color

/** Secondary text: labels, hints, placeholders and quiet buttons. */
internal val muted = Color(0xFF9A9AA2)

/** The accent: the current lyric line, headings and the EQ label while it is on. */
internal val amber = Color(0xFFF0A030)
