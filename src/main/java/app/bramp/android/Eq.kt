package app.bramp.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * A combined pre-amp plus 10-band parametric EQ, applied to decoded PCM in
 * [EqProcessor]. Band 0 is a low shelf, band 9 a high shelf, and 1-8 peaking.
 *
 * [settings] is a plain global read hot from the audio callback: volatile
 * reference, never a lock. Writers replace the whole [Settings] value; the
 * processor notices via inequality and reconfigures its biquads.
 */
object Eq {
  /**
   * Bound in dB for the preamp and every band gain when they are read back in load.
   */
  const val RANGE_DB = 12f

  /** The ten graphic-EQ band centers in Hz. */
  val FREQS = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)

  /** A fixed factory curve. */
  class Preset(
    val name: String,
    val preampDb: Float,
    val gainsDb: FloatArray,
  )

  /**
   * Each preset lists ten gains in FREQS order. Every preset with a positive gain has a negative
   * preamp, which leaves headroom for the boost.
   */
  val PRESETS: List<Preset> =
    listOf(
      Preset("Flat", 0f, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
      Preset(
        "Rock",
        -3f,
        floatArrayOf(
          4f,
          3f,
          1.5f,
          -0.5f,
          -1f,
          0f,
          1.5f,
          3f,
          3.5f,
          3.5f,
        ),
      ),
      Preset(
        "Pop",
        -2f,
        floatArrayOf(
          -1f,
          0.5f,
          2f,
          3f,
          2.5f,
          0.5f,
          -0.5f,
          -0.5f,
          0.5f,
          1f,
        ),
      ),
      Preset(
        "Jazz",
        -2f,
        floatArrayOf(
          2.5f,
          2f,
          1f,
          1.5f,
          -1f,
          -1f,
          0f,
          1f,
          2f,
          2.5f,
        ),
      ),
      Preset(
        "Classical",
        -2f,
        floatArrayOf(
          3f,
          2f,
          1f,
          0f,
          0f,
          0f,
          -1f,
          -1f,
          1f,
          2f,
        ),
      ),
      Preset(
        "Dance",
        -4f,
        floatArrayOf(
          5f,
          4.5f,
          2.5f,
          0f,
          0f,
          -1f,
          -1f,
          0f,
          2.5f,
          3f,
        ),
      ),
      Preset(
        "Bass Boost",
        -5f,
        floatArrayOf(
          6f,
          5f,
          3.5f,
          1.5f,
          0f,
          0f,
          0f,
          0f,
          0f,
          0f,
        ),
      ),
      Preset(
        "Treble Boost",
        -5f,
        floatArrayOf(
          0f,
          0f,
          0f,
          0f,
          0f,
          0.5f,
          1.5f,
          3.5f,
          5f,
          6f,
        ),
      ),
      Preset(
        "Vocal",
        -2f,
        floatArrayOf(
          -2f,
          -1.5f,
          -1f,
          1f,
          3f,
          3f,
          2.5f,
          1f,
          0f,
          -1f,
        ),
      ),
      Preset(
        "Loudness",
        -4f,
        floatArrayOf(
          5f,
          3.5f,
          1f,
          0f,
          -1f,
          0f,
          0f,
          1f,
          3f,
          4f,
        ),
      ),
    )

  /** A complete EQ state; [active] tells whether it changes the sound at all. */
  data class Settings(
    val enabled: Boolean,
    val preampDb: Float,
    val gainsDb: List<Float>,
    val preset: String?,
  ) {
    // False when disabled or when the curve is all zeros. The processor then passes audio through
    // untouched.
    val active: Boolean
      get() = enabled && (preampDb != 0f || gainsDb.any { it != 0f })
  }

  /**
   * Default state: off, flat, ten zero gains. Only load, set and applyAuto replace it, always with
   * a whole new value.
   */
  @Volatile var settings: Settings = Settings(false, 0f, List(FREQS.size) { 0f }, "Flat")
    private set

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)

  /**
   * Reads the persisted curve. A missing or unreadable store leaves the current
   * settings as they are.
   */
  fun load(context: Context) {
    val p = prefs(context)
    val gains =
      runCatching {
        // runCatching is inline, so this return leaves load itself. A missing key keeps the
        // current settings.
        val raw = p.getString("eqGains", null) ?: return
        val arr = JSONArray(raw)
        // Always yields ten gains. Missing entries become 0 and extra entries are ignored. Values
        // are clamped, so "[3, 20]" gives 3, 12 and then eight zeros. Malformed JSON throws, which
        // is caught and leaves the settings unchanged.
        List(FREQS.size) { arr.optDouble(it, 0.0).toFloat().coerceIn(-RANGE_DB, RANGE_DB) }
      }.getOrNull() ?: return
    // The other keys fall back to their defaults, and the preamp is clamped like the gains. The
    // preset name may be null.
    settings =
      Settings(
        enabled = p.getBoolean("eqOn", false),
        preampDb = p.getFloat("eqPreamp", 0f).coerceIn(-RANGE_DB, RANGE_DB),
        gainsDb = gains,
        preset = p.getString("eqPreset", null),
      )
  }

  fun set(
    context: Context,
    s: Settings,
  ) {
    // The in-memory value is published before persisting, so the next audio buffer picks it up.
    // apply() writes to disk asynchronously.
    settings = s
    prefs(context)
      .edit()
      .putBoolean("eqOn", s.enabled)
      .putFloat("eqPreamp", s.preampDb)
      .putString("eqGains", JSONArray(s.gainsDb.map { it.toDouble() }).toString())
      .putString("eqPreset", s.preset)
      .apply()
  }

  /** Whether Auto EQ is on (default off); persisted. */
  fun autoOn(context: Context): Boolean = prefs(context).getBoolean("autoEq", false)

  fun setAutoOn(
    context: Context,
    on: Boolean,
  ) {
    prefs(context).edit().putBoolean("autoEq", on).apply()
    // A reason recorded for an earlier automatic curve no longer holds once the mode changes.
    note = null
  }

  /** Applies an automatically chosen curve and records why in [note]. */
  fun applyAuto(
    context: Context,
    s: Settings,
    why: String,
  ) {
    // The note is set before the settings, so the new curve is never visible without its reason.
    note = why
    set(context, s)
  }

  /** Turns the EQ on with the preamp, gains and name of [p]. */
  fun withPreset(
    s: Settings,
    p: Preset,
  ): Settings = s.copy(enabled = true, preampDb = p.preampDb, gainsDb = p.gainsDb.toList(), preset = p.name)

  /**
   * Why the current curve was applied automatically. Not persisted; cleared
   * whenever Auto EQ is toggled.
   */
  @Volatile var note: String? = null
}
