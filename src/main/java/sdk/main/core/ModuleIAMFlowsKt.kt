@file:JvmName("ModuleIAMFlowsKt")

package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sdk.main.core.ext.RefreshStateFlow
import sdk.main.core.ext.nowMs

/**
 * Scope of the in-app message flows; they run on the main thread.
 */
val iamScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Ticks every [CLOCK_INTERVAL_MS] while in-app messages exist; time spent and the message rules
 * are evaluated on each tick.
 */
val clock = RefreshStateFlow()

private const val CLOCK_INTERVAL_MS = 1000L
private var clockJob: Job? = null

@Synchronized
fun startClockInvalidation() {
    if (clockJob?.isActive == true)
        return
    clockJob = iamScope.launch {
        while (isActive) {
            clock.refresh()
            delay(CLOCK_INTERVAL_MS)
        }
    }
}

@Synchronized
fun stopClockInvalidation() {
    clockJob?.cancel()
    clockJob = null
}

val activityAndFragmentAutoTracking: Boolean
    get() = CoreInternal.sharedInstance()?.config?.inAppMessagingActivityAndFragmentAutoTracking ?: false

enum class TrackingScreenType {
    Activity,
    Fragment,
    NamedScreen
}

/**
 * Lifecycle state, time spent (ms) and screen data of one tracked screen.
 */
data class ScreenData(
    var state: Lifecycle.State,
    var timeSpentOn: Long = 0L,
    var lastTimeCheck: Long = nowMs,
    var screenData: Map<String, Any?>? = null
)

fun Activity.getScreenUnion() = ScreenUnion(this)

fun Fragment.getScreenUnion() = ScreenUnion(this)

fun String.getScreenUnion() = ScreenUnion(this)
