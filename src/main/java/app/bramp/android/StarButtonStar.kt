/*
 * Asks the server to flip the star; if that fails, id's entry is set back to on.
 */
package app.bramp.android

internal fun starButtonStar(
    api: Subsonic,
    id: String,
    on: Boolean,
    stars: MutableMap<String, Boolean>,
) {
    runCatching { api.star(id, !on) }.onFailure { stars[id] = on }
}
