package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A clock in ms that moves only when refreshed, so flows combined with it are evaluated again.
 */
class RefreshStateFlow private constructor(private val delegate: MutableStateFlow<Long>) :
    StateFlow<Long> by delegate {
    constructor() : this(MutableStateFlow(nowMs))

    fun refresh() {
        delegate.value = nowMs
    }
}
