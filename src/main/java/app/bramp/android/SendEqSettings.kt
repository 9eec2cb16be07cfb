package app.bramp.android

// Sends the song's EQ to the server (flat when disabled); true if the call succeeded.
internal suspend fun sendEqSettings(api: Subsonic, songId: String, settings: Eq.Settings): Boolean = try {
    // When disabled, sends 0 dB preamp, ten 0 dB bands and "Flat".
    api.setSongEq(
        songId,
        preampDb = if (settings.enabled) settings.preampDb else 0f,
        gainsDb = if (settings.enabled) settings.gainsDb else List(10) { 0f },
        preset = if (settings.enabled) settings.preset else "Flat",
    )
    true
} catch (_: Throwable) {
    false
}
