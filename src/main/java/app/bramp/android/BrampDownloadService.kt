/*
 * Connects Media3's download service to this app. The manager comes from Downloads.manager, and
 * the ids come from the companion. The foreground notification is rebuilt from the current
 * downloads every 1000 ms. The channel takes its name from resources and has no description (0).
 */
package app.bramp.android

import android.app.Notification
import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

/**
 * Runs offline downloads as a foreground service; the platform scheduler restarts them once
 * their requirements are met.
 */
@UnstableApi
class BrampDownloadService : DownloadService(
    NOTIFICATION_ID, 1000L, CHANNEL, R.string.download_channel, 0,
) {
    override fun getDownloadManager(): DownloadManager = Downloads.manager(this)

    /**
     * JOB_ID must not clash with other platform jobs this app schedules.
     */
    override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

    /**
     * notMetRequirements is passed through so the notification can show why downloads are waiting.
     */
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification = DownloadNotificationHelper(this, CHANNEL).buildProgressNotification(
        this, R.drawable.ic_download, null, "Downloading for offline", downloads, notMetRequirements,
    )

    private companion object {
        const val NOTIFICATION_ID = 2
        const val JOB_ID = 1
        const val CHANNEL = "downloads"
    }
}
