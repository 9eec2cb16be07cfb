/*
 * Pairs one line of text with a start value that may be null.
 */
package app.bramp.android

/**
 * Equality and hashing compare both startMs and text.
 */
data class LyricLine(val startMs: Long?, val text: String)
