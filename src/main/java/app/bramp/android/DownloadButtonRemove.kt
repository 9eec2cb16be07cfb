/*
 * Forwards a remove action to Downloads.remove, passing only the collection's id.
 */
package app.bramp.android

import android.content.Context

internal fun downloadButtonRemove(context: Context, c: Downloads.Collection) {
    Downloads.remove(context, c.id)
}
