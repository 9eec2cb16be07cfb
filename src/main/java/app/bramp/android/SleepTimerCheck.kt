/*
 * Repeatedly checks the sleep timer: once its deadline passes, it pauses playback and clears the
 * timer; during the final FADE_MS it scales volume down linearly and reposts itself on timer.tick.
 */
package app.bramp.android

import android.os.SystemClock

internal class SleepTimerCheck(private val timer: PlaybackService.SleepTimer, private val service: PlaybackService) : Runnable {
        override fun run() {
            val left = timer.at - SystemClock.uptimeMillis()
            if (left <= 0) { StopLog.add("sleep timer: pause"); service.player.pause(); timer.set(0) }
            else { if (left <= PlaybackService.FADE_MS) { service.fadeVolume = (left.toFloat() / PlaybackService.FADE_MS); service.applyVolume() }
                // During the fade it reruns every 200 ms; otherwise it waits until the fade
                // begins, but at most 30 s.
                timer.tick.postDelayed(this, if (left <= PlaybackService.FADE_MS) 200 else minOf(left - PlaybackService.FADE_MS, 30_000)) }
        }
    }
