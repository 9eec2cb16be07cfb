package app.bramp.android

/**
 * Uses the same query text that labels the played list.
 */
private suspend fun searchRequest(api: Subsonic, query: UiMemory): SearchResult = api.search(searchTabQuery(query))
