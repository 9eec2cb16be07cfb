/*
 * Runs block and returns the exception it threw, or null if it completes.
 */
package app.bramp.android

internal fun editPlaylistError(
    block: () -> Unit,
): Throwable? = runCatching { block() }.exceptionOrNull()
