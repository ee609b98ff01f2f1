package sdk.main.core.ext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Re-emits the latest value whenever refresher emits; waits for refresher's first value.
 */
fun <T> Flow<T>.refreshWith(refresher: Flow<*>): Flow<T> =
    combine(this, refresher) { value, _ -> value }

fun <V, T : Flow<V>> T.refreshWith(refresher: RefreshStateFlow): Flow<V> =
    combine(this, refresher) { value, _ -> value }
