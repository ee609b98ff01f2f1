package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow

open class HistoryStateFlow<T> private constructor(private val delegate: MutableStateFlow<T>) :
    MutableStateFlow<T> by delegate {
    constructor(value: T) : this(MutableStateFlow(value))

    open var oldValue: T? = null

    override var value: T
        get() = delegate.value
        set(value) {
            // Equal assignments are ignored, so oldValue holds the last distinct value, never a
            // repeat.
            if (delegate.value != value) {
                oldValue = delegate.value
                delegate.value = value
            }
        }
}
