package app.bramp.android

/**
 * Private to this file, so only code in this file can use these modes.
 */
private enum class Mode { Spectrum, Scope }
