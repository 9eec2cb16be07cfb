package app.bramp.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Process-wide UI state: scroll positions and already-loaded data live in
 * this object rather than in a screen.
 */
object UiMemory {
    val lists = mutableMapOf<String, LazyListState>()
    /**
     * First call per key creates the state; later calls reuse it, so scroll position outlives the
     * screen.
     */
    fun list(key: String): LazyListState = lists.getOrPut(key) { LazyListState() }

    /** Loaded data, keyed by screen. */
    val loaded = mutableMapOf<String, Any>()

    var query by mutableStateOf("")
    var search by mutableStateOf<SearchResult?>(null)

    var generation by mutableIntStateOf(0)

    /** Lives as long as the process, not tied to any screen. */
    val scope = MainScope()

    /**
     * Clears only loaded data; scroll states, query and search keep their values.
     */
    fun reload() { loaded.clear() }
}
