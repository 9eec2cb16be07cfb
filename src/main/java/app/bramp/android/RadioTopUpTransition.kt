package app.bramp.android

/** Fetch similar songs for a radio top-up and interleave them into the queue (two from the seed,
 * one from the last play), at most 15 new items. */
internal suspend fun radioTopUpTransition(
    up: PlaybackService.RadioTopUp, service: PlaybackService, last: String, seed: String, api: Subsonic,
) {
    val (orig, near) = radioTopUpSimilarSongs(last, seed, api)
    // Cleared before the radio check so an early return still lets a later top-up run.
    up.fetching = false
    if (!service.radioOn()) return
    val p = service.player
    // Already-queued ids, so we never re-add a track that's present. Checked AND updated per item
    // so new picks don't duplicate each other either.
    val queued = (0 until p.mediaItemCount).mapNotNull { Library.songId(p.getMediaItemAt(it)) }.toMutableSet()
    // Orig filters first, so a song in both lists is taken as an orig pick.
    val qOrig = orig.filter { queued.add(it.id) }.iterator(); val qNear = near.filter { queued.add(it.id) }.iterator()
    val adds = buildList {
        while (size < PlaybackService.RADIO_MORE && (qOrig.hasNext() || qNear.hasNext())) {
            repeat(2) { if (qOrig.hasNext() && size < PlaybackService.RADIO_MORE) add(qOrig.next()) }
            if (qNear.hasNext() && size < PlaybackService.RADIO_MORE) add(qNear.next())
        }
    }
    p.addMediaItems(adds.map { Library.songItem(api, it, "radio:$seed") })
}
