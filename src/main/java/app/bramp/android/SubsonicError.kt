package app.bramp.android

/** Thrown when the server returns a Subsonic error. */
class SubsonicError(message: String) : Exception(message)
