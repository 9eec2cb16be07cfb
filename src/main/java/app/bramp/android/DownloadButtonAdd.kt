/*
 * Forwards a download button's add action to Downloads.add, passing the API and collection.
 */
package app.bramp.android

import android.content.Context

internal fun downloadButtonAdd(context: Context, api: Subsonic, c: Downloads.Collection) {
    Downloads.add(context, api, c)
}
