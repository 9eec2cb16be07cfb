package app.bramp.android

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.RemoteViews
import androidx.media3.session.MediaButtonReceiver

/**
 * The home-screen widget: artwork, title and artist, and buttons that drive
 * the player through its media session.
 */
class BrampWidget : AppWidgetProvider() {

    /**
     * The given ids go unused; show looks up every placed widget itself.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Paint whatever the resume state already knows; nothing is playing yet.
        val resume = Resume(context).current()
        show(context, resume?.title, resume?.artist, resume?.art, playing = false)
    }

    companion object {
        /**
         * Paints every placed widget. Safe to call before any widget exists
         * (it returns early).
         */
        fun show(context: Context, title: String?, artist: String?, art: Uri?, playing: Boolean) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, BrampWidget::class.java))
            if (ids.isEmpty()) return

            val views = RemoteViews(context.packageName, R.layout.widget).apply {
                setTextViewText(R.id.widget_title, title ?: "Bramp")
                setTextViewText(R.id.widget_artist, artist ?: "Nothing playing")

                if (art != null) setImageViewUri(R.id.widget_cover, art)
                else setImageViewResource(R.id.widget_cover, R.drawable.ic_launcher)

                // The icon shows what a tap does next: pause while playing, play otherwise.
                setImageViewResource(
                    R.id.widget_play,
                    if (playing) R.drawable.ic_w_pause else R.drawable.ic_w_play
                )

                setOnClickPendingIntent(
                    R.id.widget_prev, button(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                )
                setOnClickPendingIntent(
                    R.id.widget_play, button(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                )
                setOnClickPendingIntent(
                    R.id.widget_next, button(context, KeyEvent.KEYCODE_MEDIA_NEXT)
                )

                // Taps outside the three buttons open MainActivity.
                setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getActivity(
                        context, 0, Intent(context, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }
            // This replaces the whole layout on every placed widget, which is why each call sets
            // every view and click handler again.
            manager.updateAppWidget(ids, views)
        }

        private fun button(context: Context, keyCode: Int): PendingIntent {
            // The same intent a headset button sends. Play/pause goes to the Media3 media button
            // receiver, which can start the service; since API 26 that receiver drops every other
            // key, so previous and next go to the player service itself.
            val play = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(ComponentName(context, if (play) MediaButtonReceiver::class.java else PlaybackService::class.java))
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(
                    KeyEvent.ACTION_DOWN, keyCode))
            // The key code doubles as request code: extras don't tell PendingIntents apart, so one
            // shared code with FLAG_UPDATE_CURRENT would leave all three buttons sending the last
            // key.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            return if (play) PendingIntent.getBroadcast(context, keyCode, intent, flags)
            else PendingIntent.getService(context, keyCode, intent, flags)
        }
    }
}
