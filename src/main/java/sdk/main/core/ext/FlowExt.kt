package sdk.main.core.ext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Re-emits the latest value whenever r emits; waits for r's first value.
 */
fun <T> Flow<T>.refreshWith(r: Flow<*>): Flow<T> =
    combine(this, r) { t1, t2 -> t1 }

fun <V, T : Flow<V>> T.refreshWith(r: RefreshStateFlow): Flow<V> =
    combine(this, r) { t1, t2 -> t1 }
