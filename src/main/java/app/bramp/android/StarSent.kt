package app.bramp.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send the star to the server; true if it succeeded. */
internal suspend fun starSent(service: PlaybackService, id: String, on: Boolean): Boolean =
    withContext(Dispatchers.IO) { runCatching { (service.api() ?: error("Not signed in")).star(id, on) }.isSuccess }
