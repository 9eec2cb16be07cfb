package app.bramp.android

import android.os.SystemClock

internal class SleepTimerCheck(private val timer: PlaybackService.SleepTimer, private val service: PlaybackService) : Runnable {
        override fun run() {
            val left = timer.at - SystemClock.uptimeMillis()
            if (left <= 0) { StopLog.add("sleep timer: pause"); service.player.pause(); timer.set(0) }
            else { if (left <= 10_000) { service.fadeVolume = (left / 10_000f); service.applyVolume() }
                // Polls every 200 ms while fading; otherwise wakes at fade start, waiting at most
                // 30 s.
                timer.tick.postDelayed(this, if (left <= 10_000) 200 else minOf(left - 10_000, 30_000)) }
        }
    }
