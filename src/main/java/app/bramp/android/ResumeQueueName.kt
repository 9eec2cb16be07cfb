package app.bramp.android

/** Restores the saved queue's display name. */
internal suspend fun PlaybackService.restoreQueueName(saved: Resume.Saved) {
    // Only the name is restored here; the queue items are left unchanged.
    setQueueName(saved.name)
}
