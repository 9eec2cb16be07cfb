/*
 * Shows a bottom sheet of artist and song facts for one song, built from a JSON object fetched
 * through the api. InfoSheet runs one polling loop per songId that fills four state holders, and
 * the sheet reads them on each recomposition to pick a single status line and draw the artist and
 * song sections. artistRows and songRows flatten JSON fields into label and value pairs, which
 * Facts lays out in two columns. Credit adds a tappable source link only when a URL is present.
 * Each successful answer is saved to InfoStore under the songId, and a failed request falls back
 * to that saved copy.
 */
package app.bramp.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Info sheet for a song: artist and song facts as the server reports them,
 * each linked back to where it came from (Wikipedia, MusicBrainz). The last
 * answer is kept on the phone and shown when the server cannot be reached.
 *
 * While the server reports `pending`, the sheet asks again every few seconds,
 * for a limited number of tries.
 */
val InfoStore = JsonStore("info")

/**
 * Returns null when the key is absent, holds JSON null, or is blank, so callers can skip a row
 * with ?.let. The has and isNull checks stop optString's fallback text from passing as a real
 * value.
 */
private fun str(obj: JSONObject, name: String): String? =
    obj.optString(name).takeIf { obj.has(name) && !obj.isNull(name) && it.isNotBlank() }

/**
 * A null array gives an empty list, and blank entries are dropped, so ["", "A"] yields ["A"].
 */
private fun strings(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { value -> value.isNotBlank() } }
}

/**
 * No names gives null, which listOfNotNull then drops. One name gives ("Writer", "A"). Two names
 * give ("Writers", "A, B"): the plural is made by appending "s", so "Earlier member" becomes
 * "Earlier members".
 */
private fun labelled(one: String, names: List<String>): Pair<String, String>? = when {
    names.isEmpty() -> null
    names.size == 1 -> one to names[0]
    else -> "${one}s" to names.joinToString(", ")
}

private fun artistRows(artist: JSONObject): List<Pair<String, String>> {
    // Keeps the first four characters, so "1994-05-01" shows as 1994 and a bare "1994" stays as it
    // is.
    fun year(date: String) = date.take(4)
    val begin = str(artist, "begin")
    val end = str(artist, "end")
    // With no begin date no span is shown, even when an end date exists. Begin 1970 and end 1980
    // gives "1970–1980". The ended flag with no end date gives "from 1970", and otherwise the span
    // is "1970–present".
    val active = when {
        begin == null -> null
        end != null -> "${year(begin)}–${year(end)}"
        artist.optBoolean("ended") -> "from ${year(begin)}"
        else -> "${year(begin)}–present"
    }
    // A missing array means no members, and entries that are not objects are skipped.
    val members = artist.optJSONArray("members").let { arr ->
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }
    // A member without a true "current" flag counts as former, and members without a name are
    // dropped from both lists.
    val current = members.filter { it.optBoolean("current") }.mapNotNull { str(it, "name") }
    val former = members.filter { !it.optBoolean("current") }.mapNotNull { str(it, "name") }
    // For a Person the span is labelled Years instead of Active.
    val person = str(artist, "kind") == "Person"
    // Rows keep this fixed order, and any entry that is null is left out.
    return listOfNotNull(
        str(artist, "kind")?.let { "Type" to it },
        str(artist, "area")?.let { "From" to it },
        active?.let { (if (person) "Years" else "Active") to it },
        labelled("Member", current),
        labelled("Earlier member", former),
    )
}

private fun songRows(song: JSONObject): List<Pair<String, String>> {
    // A missing, zero or negative year gives no Released row.
    val year = song.optInt("year", 0).takeIf { it > 0 }?.toString()
    // optString turns a JSON null into the text "null"
    val edition = song.optString("copy").takeIf { it.isNotBlank() && it != "null" }
    // Only the first character is capitalised, so "live remaster" becomes "Live remaster".
    val from = song.optString("version").takeIf { it.isNotBlank() && it != "null" }?.replaceFirstChar { it.uppercase() }
    return listOfNotNull(
        year?.let { "Released" to it },
        edition?.let { "Your copy" to it },
        from?.let { "Version" to it },
        labelled("Writer", strings(song.optJSONArray("writers"))),
        labelled("Producer", strings(song.optJSONArray("producers"))),
    )
}

@Composable
private fun Facts(rows: List<Pair<String, String>>) {
    // The label column is a fixed 118dp, and the value takes the remaining width and wraps beneath
    // itself.
    for ((label, value) in rows) {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, color = muted, fontSize = 14.sp, modifier = Modifier.width(118.dp))
            Text(value, fontSize = 14.sp, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun Credit(caption: String, url: String?) {
    // Draws nothing for a null or blank URL, so the sections can call Credit for every source
    // without checking first.
    if (url.isNullOrBlank()) return
    val uriHandler = LocalUriHandler.current
    Text(
        "$caption ↗",
        color = muted,
        fontSize = 11.sp,
        modifier = Modifier
            .clickable { runCatching { uriHandler.openUri(url) } }
            .padding(horizontal = 2.dp, vertical = 4.dp),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoSheet(api: Subsonic, songId: String, title: String, close: () -> Unit) {
    val context = LocalContext.current

    // All four holders are keyed on songId, so opening another song starts from empty state.
    // failed is set only when no JSON at all can be shown, and reason holds the server's text that
    // comes with a pending or empty answer.
    val info = remember(songId) { mutableStateOf<JSONObject?>(null) }
    val failed = remember(songId) { mutableStateOf<String?>(null) }
    // True while the server is still looking it up; we keep asking until it isn't.
    val working = remember(songId) { mutableStateOf(false) }
    val reason = remember(songId) { mutableStateOf<String?>(null) }
    // Keyed on songId, the loop is cancelled when the sheet leaves composition or the song
    // changes, so its delays end with it.
    LaunchedEffect(songId) {
        var ask = 0
        while (true) {
            // runCatching wraps a thrown error as a failed Result, so one pass handles both
            // outcomes.
            val result = withContext(Dispatchers.IO) { runCatching { api.songInfoJson(songId) } }
            result.onSuccess { (json, pending, soFar) ->
                info.value = json
                working.value = pending
                reason.value = soFar
                // Pending, partial answers are saved too, so the stored copy is whatever the
                // server last sent.
                InfoStore.save(context, songId, json)
            }
            // A failure ends polling. The stored copy replaces the screen, and the error text
            // appears only when nothing was stored.
            result.exceptionOrNull()?.let { error ->
                working.value = false
                info.value = InfoStore.load(context, songId) // offline shows what we have
                if (info.value == null) failed.value = error.message ?: "Cannot reach the server"
            }
            // Stop asking once the server is no longer working on it, or after a few tries.
            if (!working.value) break
            // Ask again shortly, so the information appears on its own.
            delay(4_000)
            // ask counts waits. The loop makes at most 16 requests and leaves after the 16th
            // four-second wait, about 64 seconds in all.
            if (++ask >= 16) break
        }
        // Clearing this after the cap lets the status line switch from "Trying again…" to its
        // final wording.
        working.value = false
    }

    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = close, sheetState = sheetState) {
        val json = info.value
        val artist = json?.optJSONObject("artist")
        val song = json?.optJSONObject("song")
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The first matching branch wins, and once an artist or song object is present none of
            // these status lines is shown.
            when {
                failed.value != null -> Text(failed.value ?: "", color = muted)
                json == null -> Text("Looking it up…", color = muted)
                artist == null && song == null && reason.value != null ->
                    Text(
                        if (working.value) "Trouble getting the info: ${reason.value}. Trying again…"
                        else "Trouble getting the info: ${reason.value}. Bramp will try again later.",
                        color = muted,
                    )
                artist == null && song == null && working.value ->
                    Text("Looking it up…", color = muted)
                artist == null && song == null ->
                    Text("Nothing found about this song or its artist.", color = muted)
            }

            if (artist != null) {
                // A missing name falls back to an empty heading, not the text "null".
                Text(str(artist, "name").orEmpty(), color = amber, fontSize = 20.sp)
                str(artist, "about")?.let { Text(it, color = muted, fontSize = 13.sp) }
                Facts(artistRows(artist))
                val bio = artist.optJSONObject("bio")
                bio?.let { str(it, "text") }?.let { text ->
                    Text(text, color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Credit("From Wikipedia", bio?.let { str(it, "url") })
                    Credit("Facts: MusicBrainz", str(artist, "musicbrainzUrl"))
                }
                Spacer(Modifier.height(10.dp))
            }

            if (song != null) {
                // The heading comes from the title parameter, not from the JSON.
                Text(title, color = amber, fontSize = 18.sp)
                Facts(songRows(song))
                val story = song.optJSONObject("story")
                story?.let { str(it, "text") }?.let { text ->
                    Text(text, color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Credit("From Wikipedia", story?.let { str(it, "url") })
                    Credit("Facts: MusicBrainz", str(song, "musicbrainzUrl"))
                }
            }
        }
    }
}
