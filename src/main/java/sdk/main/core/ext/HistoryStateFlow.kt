/*
 * Wraps a MutableStateFlow so that each real change of value also keeps the previous value, and
 * mirrors any StateFlow into such a wrapper from a coroutine.
 */
package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

open class HistoryStateFlow<T> private constructor(private val delegate: MutableStateFlow<T>) :
    MutableStateFlow<T> by delegate {
    constructor(value: T) : this(MutableStateFlow(value))

    open var oldValue: T? = null

    override var value: T
        get() = delegate.value
        set(value) {
            // Equal assignments are skipped, so oldValue moves only on a real change; for example,
            // setting 1, then 2, then 2 leaves oldValue at 1.
            if (delegate.value != value) {
                oldValue = delegate.value
                delegate.value = value
            }
        }
}

fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): HistoryStateFlow<T> {
    val history = HistoryStateFlow(this.value)
    scope.launch {
        this@withHistory.collectLatest {
            history.value = it
        }
    }
    return history
}
