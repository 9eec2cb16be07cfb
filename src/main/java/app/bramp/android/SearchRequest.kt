/*
 * Runs a search through the api, with its query read from memory.
 */
package app.bramp.android

internal suspend fun searchRequest(api: Subsonic, memory: UiMemory): SearchResult = api.search(searchTabQuery(memory))
