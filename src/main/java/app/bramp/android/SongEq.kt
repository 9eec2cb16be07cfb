package app.bramp.android

/** A song's resolved EQ (Auto in the EQ sheet). [preset] is null for a custom
 *  curve; [source] is yours / learned / genre; [songs] counts the similar songs
 *  a learned proposal came from. */
data class SongEq(
    val preampDb: Float,
    val gainsDb: List<Float>,
    val preset: String?,
    val source: String,
    val songs: Int,
) {
    /** The one-line description shown in the EQ sheet. */
    fun describe(): String {
        val name = preset ?: "custom"
        // Any source other than yours or learned, unknown ones included, reads as the genre
        // default; songs is shown only for learned.
        return when (source) {
            "yours" -> "Auto: $name (your choice for this song)"
            "learned" -> "Auto: $name (learnt from $songs similar song${if (songs == 1) "" else "s"})"
            else -> "Auto: $name (from the genre)"
        }
    }
}
