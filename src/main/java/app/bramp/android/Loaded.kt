/*
 * Models a load as loading, done with a value, or failed with a message; covariant out T lets
 * Loading and Failed stand for any Loaded<T>.
 */
package app.bramp.android

/** Async load state. */
sealed interface Loaded<out T> {
    data object Loading : Loaded<Nothing>

    data class Done<T>(
        val value: T,
    ) : Loaded<T>

    data class Failed(
        val message: String,
    ) : Loaded<Nothing>
}
