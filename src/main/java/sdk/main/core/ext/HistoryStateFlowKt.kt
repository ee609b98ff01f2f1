package sdk.main.core.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): HistoryStateFlow<T> {
    val res = HistoryStateFlow(this.value)
    // The copy follows this flow until scope is cancelled; oldValue starts null.
    scope.launch {
        this@withHistory.collectLatest {
            res.value = it
        }
    }
    return res
}
