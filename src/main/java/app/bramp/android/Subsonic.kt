package app.bramp.android

import org.json.JSONArray
import org.json.JSONObject

/** The array's object elements, skipping anything else; empty for null. */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Non-object elements give null, which mapNotNull drops.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
