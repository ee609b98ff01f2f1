/*
 * Helpers that invert a block's result when the receiver is true, and read the current time.
 */
package sdk.main.core.ext

import sdk.main.core.CoreProxy

fun Boolean?.withNegate(block: () -> Boolean): Boolean {
    return if (this == true) {
        !block.invoke()
    } else block.invoke()
}

val nowMs: Long
    get() = CoreProxy.getCurrentTimeMs()
