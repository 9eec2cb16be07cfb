/*
 * Checks the server on a background thread, saves the trimmed credentials only if the ping
 * succeeds, then reports the outcome through status and clears busy.
 */
package app.bramp.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun serverScreenSave(
    context: Context,
    u: String,
    onDone: () -> Unit,
    key: MutableState<String>,
    name: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    status.value = try {
        // The ping result fills the status text, for example "Connected (x)" when ping returns x.
        val who = withContext(Dispatchers.IO) { Subsonic(u, key.value.trim()).ping() }
        Subsonic.save(context, u, key.value.trim(), name.value.trim())
        onDone()
        "Connected ($who)"
    } catch (e: SubsonicError) {
        // A SubsonicError with no message leaves status empty.
        e.message.orEmpty()
    }
    busy.value = false
}
