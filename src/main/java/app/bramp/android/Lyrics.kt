/*
 * Shows a full-screen lyrics view for the current song, kept in step with playback. LyricsScreen
 * owns the load state, the polled playback position and the user's timing nudge. It fetches
 * lyrics, caches them, falls back to the cache when the fetch fails, and saves a changed nudge
 * after a pause. It passes Lines a copy of the lyrics carrying the nudge, plus the position. Lines
 * sizes the text from the measured line widths and the available height, scrolls synced lyrics to
 * the current line, and calls back with a seek time when a line is tapped.
 */
package app.bramp.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * The font size is chosen so that this many rows fit the list's height.
 */
private const val LINES_SHOWN = 8f
/**
 * Each row is fontSize * LINE_GAP sp tall, which leaves room for the enlarged current line.
 */
private const val LINE_GAP = 2.3f
/**
 * Lines with more characters than this are ignored when finding the widest line.
 */
private const val LONGEST_COUNTED = 60
/**
 * Factor by which the current line is enlarged, when the enlarged line still fits.
 */
private const val NOW_SCALE = 1.33f
/**
 * Time shift per Earlier or Later tap.
 */
private const val NUDGE_MS = 500L
/**
 * Upper and lower bounds, in sp, on the computed font size; SIZE_HIGH is also used when no line is
 * counted.
 */
private const val SIZE_HIGH = 40f
private const val SIZE_LOW = 14f

/** Lyrics cached per song, for when the server can't be reached. */
val LyricsStore = JsonStore("lyrics")

/** Where a set of lyrics came from, described for the user. */
private fun sourceLabel(source: String): String = when (source) {
    "tags" -> "From the song's tags"
    "file" -> "From the song's .lrc file"
    "lrclib" -> "From LRCLIB"
    else -> "From the server"
}

/** Fetches a song's lyrics and shows them full screen, following playback.
 *  Tapping a line jumps there. The screen is kept on while this is open. */
@Composable
fun LyricsScreen(api: Subsonic, controller: MediaController?, ui: PlayerUi?, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = ui?.current
    // song keys the fetch below and the nudge state; when it is null the screen shows no lyrics
    // and nothing is saved.
    val song = Library.songId(current)

    val view = LocalView.current
    // Keyed on Unit, so the flag is set once on entering the composition and cleared by onDispose
    // on leaving.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Kept as a holder rather than only a delegate, so reloadLyrics can be handed the state itself
    // and write to it.
    val stateHolder = remember { mutableStateOf<LyricsState>(LyricsState.Loading) }
    var state by stateHolder
    // As a key of the load effect, any change to this counter reruns the fetch; it is handed to
    // reloadLyrics with the state holder.
    val reloadCount = remember { mutableIntStateOf(0) }
    var reloads by reloadCount
    // A change of song or reload count cancels any running fetch and starts over from Loading.
    LaunchedEffect(song, reloads) {
        state = LyricsState.Loading
        if (song == null) { state = LyricsState.None; return@LaunchedEffect }
        val result = fetchLyrics(api, song)
        // Success is cached before parsing. The state is Found only when the JSON is present and
        // parses; otherwise it is None. On failure the cached copy is tried, and Failed carries
        // the error message or a default.
        result.fold(
            onSuccess = { json ->
                LyricsStore.save(ctx, song, json)
                val l = json?.let { SongLyrics.parse(it) }
                state = if (l != null && json != null) LyricsState.Found(l, json) else LyricsState.None
            },
            onFailure = { e ->
                // Offline: fall back to what was cached for this song.
                val cached = LyricsStore.load(ctx, song)
                val l = cached?.let { SongLyrics.parse(it) }
                state = if (l != null && cached != null) LyricsState.Found(l, cached)
                        else LyricsState.Failed(e.message ?: "Cannot reach the server")
            },
        )
    }

    var position by remember { mutableLongStateOf(0L) }
    // While a controller exists, position is refreshed every 150 ms until the effect is cancelled;
    // with a null controller it keeps its last value.
    LaunchedEffect(controller) {
        while (controller != null) {
            position = controller.currentPosition
            delay(150)
        }
    }

    // Your correction for this song. Seeded from what was saved, then pushed
    // back to the server a moment after you stop tapping.
    val nudgeState = remember(song) { mutableLongStateOf(0L) }
    // remember(song) resets the nudge to 0 for each new song until it is seeded below.
    var nudge by nudgeState
    // Stays false until a tap, so seeding the nudge from saved data does not trigger a save.
    var nudged by remember(song) { mutableStateOf(false) }
    val synced = (state as? LyricsState.Found)?.l
    // Each newly loaded lyrics object seeds the nudge from its stored userOffsetMs.
    LaunchedEffect(synced) { (state as? LyricsState.Found)?.let { nudge = it.l.userOffsetMs } }
    // Each nudge change restarts this effect, so the 800 ms delay debounces: three quick Earlier
    // taps cancel two pending saves and store a single 1500 ms nudge.
    LaunchedEffect(nudge, nudged) {
        val found = state as? LyricsState.Found ?: return@LaunchedEffect
        if (!nudged || song == null) return@LaunchedEffect
        delay(800)
        // The total offset is the base plus the nudge, e.g. offsetMs 200 with a 500 ms nudge
        // stores 700. The JSON is changed in place, then cached, then sent to the server.
        found.json.put("brampUserOffset", nudge)
            .put("offset", found.l.offsetMs + nudge)
        LyricsStore.save(ctx, song, found.json)
        saveLyricsOffset(api, song, nudgeState)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // With no current item, the title and artist show as empty text.
        val md = current?.mediaMetadata
        // Song identity, one line each.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(
                    md?.title?.toString().orEmpty(),
                    fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    md?.artist?.toString().orEmpty(),
                    color = muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            TextButton(onClick = close) { Text("Close") }
        }

        // Takes all height left over by the header, footer and controls.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when (val s = state) {
                LyricsState.Loading -> Text("Looking for lyrics…", color = muted)
                LyricsState.None -> Text("No lyrics for this song", color = muted)
                is LyricsState.Failed -> Text(s.message, color = muted, textAlign = TextAlign.Center)
                is LyricsState.Found -> Lines(s.l.copy(userOffsetMs = nudge), position) { controller?.seekTo(it) }
            }
        }

        // Where they came from, and a refetch for when they're wrong; lyrics
        // from the song's own tags or file are not refetched.
        state.let { it as? LyricsState.Found }?.let { found ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val uriHandler = LocalUriHandler.current
                val source = found.l.source
                // Only the LRCLIB credit gets an arrow and is tappable, opening the LRCLIB
                // website.
                val credit = if (source == "lrclib") "From LRCLIB ↗" else sourceLabel(source)
                Text(
                    credit,
                    color = muted, fontSize = 11.sp,
                    modifier = Modifier.weight(1f)
                        .then(if (source == "lrclib")
                            Modifier.clickable {
                                uriHandler.openUri("https://lrclib.net")
                            } else Modifier),
                )
                // Timing controls are shown only for synced lyrics.
                if (found.l.synced) {
                    TextButton({ nudge += NUDGE_MS; nudged = true }) { Text("Earlier") }
                    // Shows the nudge in signed seconds, e.g. 1500 becomes "+1.5 s" and -500
                    // becomes "-0.5 s".
                    Text(
                        if (nudge == 0L) "on time" else "%+.1f s".format(nudge / 1000.0),
                        color = muted, fontSize = 11.sp,
                    )
                    TextButton({ nudge -= NUDGE_MS; nudged = true }) { Text("Later") }
                }
                // A refetch is offered only for sources other than the song's tags or .lrc file,
                // and only when the song is known; it runs in the screen's coroutine scope.
                if (source != "file" && source != "tags" && song != null) {
                    TextButton(
                        { scope.launch { reloadLyrics(ctx, song, stateHolder, api, reloadCount) } },
                    ) { Text("Wrong lyrics?") }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { controller?.seekToPrevious() }, modifier = Modifier.size(56.dp)) {
                Icon(BrampIcons.Previous, "Previous song")
            }
            Spacer(Modifier.width(12.dp))
            IconButton(
                onClick = { if (controller?.isPlaying == true) controller.pause() else ui?.play() },
                modifier = Modifier.size(64.dp),
            ) {
                Icon(
                    if (ui?.isPlaying == true) BrampIcons.Pause else BrampIcons.Play,
                    "Play or pause", Modifier.size(42.dp),
                )
            }
            Spacer(Modifier.width(12.dp))
            IconButton(onClick = { controller?.seekToNext() }, modifier = Modifier.size(56.dp)) {
                Icon(BrampIcons.Next, "Next song")
            }
        }
    }
}

/** The lyrics as a list, sized so that [LINES_SHOWN] rows fit the height and
 *  the widest ordinary line fits the width, with the current line at [pos]
 *  kept mid-height when the lyrics are synced. [seek] jumps to a line's time. */
@Composable
private fun Lines(l: SongLyrics, pos: Long, seek: (Long) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val measurer = rememberTextMeasurer()
        // The same style is used to measure widths and to draw the text, with letter spacing and
        // line height fixed.
        val style = LocalTextStyle.current.copy(letterSpacing = 0.sp, lineHeight = TextUnit.Unspecified)
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // Pixels per sp.
        val sp = density.density * density.fontScale

        // Each line's width at 100 sp in bold, to scale sizes from.
        val widths = remember(l.lines) {
            val bold = style.copy(fontSize = 100.sp, fontWeight = FontWeight.Bold)
            l.lines.map { line ->
                measurer.measure(line.text.ifEmpty { "♪" }, bold, softWrap = false, maxLines = 1)
                    .size.width.toFloat()
            }
        }
        // The width limit is 96% of the available width, e.g. 1036.8 px of 1080.
        val maxWidth = 0.96f * widthPx
        // Very long lines are left out, so they don't shrink every other line.
        val fontSize = remember(widths, widthPx, heightPx) {
            // The height limit in sp, e.g. 2000 px high at 3 px per sp gives 2000 / 8 / 2.3 / 3 ≈
            // 36.2 sp.
            val byHeight = heightPx / LINES_SHOWN / LINE_GAP / sp
            val widest = l.lines.indices
                .filter { l.lines[it].text.length <= LONGEST_COUNTED }
                .maxOfOrNull { widths[it] } ?: 0f
            // Widths were measured at 100 sp, so scaling gives the size at which the widest line,
            // enlarged, fills maxWidth. For example, a 2000 px widest line gives 100 * 1036.8 /
            // 2660 ≈ 39.0 sp; the smaller of this and the height limit (36.2) is taken, then held
            // within 14 to 40.
            min(byHeight, if (widest > 0f) 100f * maxWidth / (widest * NOW_SCALE) else SIZE_HIGH)
                .coerceIn(SIZE_LOW, SIZE_HIGH)
        }
        // The row height in pixels, e.g. 36.2 sp * 2.3 * 3 ≈ 250 px.
        val rowPx = fontSize * LINE_GAP * sp
        val rowDp = (rowPx / density.density).dp

        // A negative index means no line is current; nothing is highlighted and no scroll happens.
        val cur = l.current(pos)
        val listState = rememberLazyListState()
        // Runs only when the current index changes, and scrolls only for synced lyrics.
        LaunchedEffect(cur) {
            if (l.synced && cur >= 0) listState.animateScrollToItem(cur)
        }

        // Padding at both ends lets the first and last lines reach mid-height.
        val edge = with(density) { ((heightPx - rowPx) / 2f).coerceAtLeast(0f).toDp() }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = if (!l.synced) 8.dp else edge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            itemsIndexed(l.lines) { i, line ->
                val active = i == cur
                // Enlarges the current line only where it still fits the width.
                val fits = widths[i] * fontSize * NOW_SCALE / 100f <= maxWidth
                Text(
                    line.text.ifEmpty { "♪" },
                    Modifier.fillMaxWidth().height(rowDp)
                        .clickable(enabled = l.synced) { l.seekTo(i)?.let(seek) },
                    color = if (!l.synced || active) Color.Unspecified else muted,
                    textAlign = if (l.synced) TextAlign.Center else TextAlign.Start,
                    maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Clip,
                    style = style.copy(
                        fontSize = (if (active && fits) fontSize * NOW_SCALE else fontSize).sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}
