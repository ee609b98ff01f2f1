/*
 * Tracks how long each activity, fragment and named custom screen stays resumed, and how long the
 * app stays in the foreground. It turns each parsed in-app message into a flow that emits once its
 * screen, time, view-count and custom-event rules all hold. Lifecycle callbacks and
 * customNavigatedTo write ScreenData entries into screenTrackerMap. A shared clock adds elapsed
 * time on every tick, and the message flows read these entries. processMessages must run again
 * whenever the parsed messages change. It rebuilds every flow, collects each one on the main
 * thread, displays emitted messages and records their ids so they are not shown again.
 */
package sdk.main.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View

import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import ir.beltetra.android.sdk.prefs.CampaignDataPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

import sdk.main.core.ext.MapStateFlow
import sdk.main.core.ext.nowMs
import sdk.main.core.ext.refreshWith
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.accepts
import sdk.main.core.inappmessaging.model.message.doesScreenCompliesTo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import sdk.main.core.ext.RefreshStateFlow

/**
 * Registered as activity lifecycle and event listener, and it keeps one FragmentStateMonitor for
 * each FragmentActivity it sees.
 */
class ModuleIAMFlows(
    private val iamModule: ModuleIAM
) : Application.ActivityLifecycleCallbacks, ModuleEvents.InTrackEventListener {
    /**
     * A getter, so every read sees the map iamModule holds at that moment rather than a copy taken
     * at construction.
     */
    private val parsedMessages get() = iamModule.parsedMessages
    /**
     * Data store to keep campaign data like screen view counts
     */
    val campaignDataPrefs = CampaignDataPrefs()

    /**
     * Keeps the lifecycle state, time spent and screen data of every tracked activity, fragment and custom screen.
     * It is written by the activity and fragment lifecycle callbacks and by custom navigation,
     * and read by the message flows on every clock invalidation
     */
    internal val screenTrackerMap = MapStateFlow<ScreenUnion, ScreenData>(hashMapOf())

    /**
     * Receives the raised events
     */
    private val eventsChannel = Channel<EventModel>(Channel.UNLIMITED)

    /**
     * used to track custom events to show message
     */
    private val eventsFlow = eventsChannel.receiveAsFlow().shareIn(iamScope, started = SharingStarted.Eagerly, replay = 0)

    /**
     * TimeSpentOnApp tracking
     */
    internal val sessionTotalTime = MutableStateFlow<Long>(0)
    /**
     * Baseline for foreground time. It is set at construction, so the first tick counts time from
     * here.
     */
    private var sessionTotalTimeLastTimeCheck = nowMs

    /**
     * Recalculates on every clock tick the time spent on the activities or fragments in RESUMED state
     * and the time spent on the app while it is in foreground
     */
    @Keep
    val clockObserver: Job = iamScope.launch(Dispatchers.Main) {
        // On each tick, each entry gains the time since its own lastTimeCheck only while resumed.
        // lastTimeCheck moves forward in every case, so time spent paused is never counted later.
        // Example: lastTimeCheck 4000, tick 5000 and RESUMED gives timeSpentOn += 1000, and
        // lastTimeCheck becomes 5000.
        clock.collectLatest {
            screenTrackerMap.entries.forEach { entry ->
                entry.value.apply {
                    if (state.isAtLeast(Lifecycle.State.RESUMED))
                        timeSpentOn += (it - lastTimeCheck)
                    lastTimeCheck = it
                }
            }
            // The process lifecycle is RESUMED only while some activity of the app is in the
            // foreground, so background time is dropped the same way.
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                sessionTotalTime.value += (it - sessionTotalTimeLastTimeCheck)
            sessionTotalTimeLastTimeCheck = it
        }
    }

    /**
     * Fragment lifecycle monitors registered per activity
     */
    private val activityToFragmentStateMonitorMap = hashMapOf<FragmentActivity, FragmentStateMonitor>()


    /**
     * Without whenAndWhereConditions, the message sits in a state flow that emits it at once, so
     * only the final end-date, show-count and already-shown checks gate it.
     */
    private fun generateMessageFlow(message: IAMMessage): Flow<IAMMessage> {
        val messageFlow = message.whenAndWhereConditions?.let { rule ->
            screenTrackerMap
                .refreshWith(clock)
                .map { currentList ->
                    currentList.filter { mapEntry ->
                        val screen = mapEntry.key
                        // A tracked screen qualifies only if it has a filledItem and is resumed. A
                        // null activityNames or activityData rule places no limit on it.
                        screen?.filledItem != null &&
                                mapEntry.value.state.isAtLeast(Lifecycle.State.RESUMED) &&
                                (rule.activityNames?.let { it.doesScreenCompliesTo(screen) } ?: true) &&
                                (rule.activityData?.let { it.accepts(mapEntry.value.screenData) } ?: true)
                    }
                }
                .map { currentList ->
                    currentList.mapNotNull { mapEntry ->
                        mapEntry.takeIf {
                            // The view count is stored per message, not per screen, so every
                            // qualifying entry sees the same number. It is 0 only when the key is
                            // null.
                            val screenViewCount =
                                mapEntry.key?.let { campaignDataPrefs.screenViewCount(message) } ?: 0
                            // All three thresholds must hold at once. Example: timeSpentOnActivity
                            // 3000 with timeSpentOn 2500 is rejected. A later tick with 3500
                            // passes, provided the session total also reaches timeSpentOnApp.
                            rule.activityViews.accepts(screenViewCount) &&
                                    mapEntry.value.timeSpentOn >= rule.timeSpentOnActivity &&
                                    sessionTotalTime.value >= rule.timeSpentOnApp
                        }
                    }
                }.filter {
                    // Drops the evaluations where no screen matched, so nothing is emitted for
                    // them.
                    it.isNotEmpty()
                }
                .distinctUntilChangedBy { currentList ->
                    arrayListOf(currentList, message.id)
                }
                .map { message }
                .let { flow ->
                    rule.customEvent?.let { customEvent ->
                        if (customEvent.terms?.isNotEmpty() == true)
                            // combine emits only after both sides have emitted at least once.
                            // After that, each matching event re-emits the latest message.
                            // eventsFlow has no replay, so events raised before this flow is
                            // collected are not seen.
                            combine(eventsFlow.filter { customEvent.accepts(it) }, flow) { _, it -> it }
                        else flow
                    } ?: flow
                }
        } ?: MutableStateFlow(message)
        // Checking for final rules to still be active

        return messageFlow.filter { it.endDate?.let { date ->
            date.time > nowMs && it.showCount > 0 && !shownMessageIds.contains(it.id)
        } ?: (it.showCount > 0 && !shownMessageIds.contains(it.id)) }
    }

    /**
     * JvmOverloads gives Java callers a version without screenData.
     */
    @JvmOverloads
    fun customNavigatedTo(customScreen: String, screenData: Map<String, Any?>? = null) {
        // Named screens are keyed by this string, so the same name maps to the same tracked entry.
        val scope = customScreen.getScreenUnion()
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] custom navigation to $scope")
        // Removing any other custom scopes
        for (key in screenTrackerMap.keys.toTypedArray())
            // Only other named screens are torn down. Activities, fragments and this screen keep
            // their state and time.
            if (key?.trackingScreenType == TrackingScreenType.NamedScreen && key != scope) {
                // The pause, stop and destroy order walks the entry down the same way real
                // lifecycle callbacks would before it is removed. The keys were copied into an
                // array first, so removing them here does not disturb the loop.
                onPaused(key)
                onStopped(key)
                onDestroyed(key)
            }
        // The scope is created only if it is not tracked yet
        if (screenTrackerMap.get(scope) == null)
            // An existing entry is kept, so returning to a screen that is still tracked keeps the
            // time it has built up.
            onCreated(scope)
        // Again normalizing the data
        if (screenTrackerMap.get(scope)?.state?.isAtLeast(Lifecycle.State.STARTED) == false)
            // Runs only when the state is below STARTED.
            onStarted(scope)
        if (screenTrackerMap.get(scope)?.state?.isAtLeast(Lifecycle.State.RESUMED) == false)
            // Only a screen not yet resumed is resumed, so calling this again for the current
            // screen does not raise any view count.
            onResumed(scope)
        // In last step we need to update the screenData for the new one
        updateScreenData(scope, screenData)
    }

    /**
     * Does nothing unless the activity is already tracked.
     */
    fun updateScreenData(activity: Activity, screenData: Map<String, Any?>?) {
        updateScreenData(activity.getScreenUnion(), screenData)
    }

    fun updateScreenData(fragment: Fragment, screenData: Map<String, Any?>?) {
        updateScreenData(fragment.getScreenUnion(), screenData)
    }

    fun updateScreenData(customScreen: String, screenData: Map<String, Any?>?) {
        updateScreenData(customScreen.getScreenUnion(), screenData)
    }

    /**
     * An untracked scope is ignored apart from the log line, so screen data set before creation is
     * lost.
     */
    private fun updateScreenData(scope: ScreenUnion, screenData: Map<String, Any?>?) {
        screenTrackerMap.get(scope)?.apply {
            this.screenData = screenData
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] updateScreenData ${scope.screenTitle}")
    }

    /**
     * Called from both create and start. The map check keeps one monitor per activity. The true
     * flag also reports fragments nested inside other fragments.
     */
    private fun ensureFragmentStateMonitor(activity: FragmentActivity) {
        if (!activityToFragmentStateMonitorMap.containsKey(activity)) {
            val monitor = FragmentStateMonitor()
            activityToFragmentStateMonitorMap[activity] = monitor
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(monitor, true)
        }
    }

    /**
     * remove returns null for an activity that never got a monitor, so nothing is unregistered
     * then.
     */
    private fun removeFragmentStateMonitor(activity: FragmentActivity) {
        activityToFragmentStateMonitorMap.remove(activity)?.apply {
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
        }
    }

    /**
     * The auto-tracking flag is read on every callback. If it changes while the app runs, an entry
     * can be left without its matching teardown.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!activityAndFragmentAutoTracking)
            return
        onCreated(activity.getScreenUnion())
        if (activity is FragmentActivity)
            ensureFragmentStateMonitor(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!activityAndFragmentAutoTracking)
            return
        onDestroyed(activity.getScreenUnion())
        if (activity is FragmentActivity)
            removeFragmentStateMonitor(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (!activityAndFragmentAutoTracking)
            return
        onPaused(activity.getScreenUnion())
    }

    override fun onActivityResumed(activity: Activity) {
        if (!activityAndFragmentAutoTracking)
            return
        onResumed(activity.getScreenUnion())
    }

    /**
     * The saved state is not used for tracking; this only checks the flag and returns.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (!activityAndFragmentAutoTracking)
            return
    }

    override fun onActivityStarted(activity: Activity) {
        if (!activityAndFragmentAutoTracking)
            return
        onStarted(activity.getScreenUnion())
        if (activity is FragmentActivity)
            ensureFragmentStateMonitor(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (!activityAndFragmentAutoTracking)
            return
        onStopped(activity.getScreenUnion())
    }

    /**
     * put replaces any existing entry, which resets timeSpentOn and screenData to their defaults.
     */
    internal fun onCreated(scope: ScreenUnion) {
        screenTrackerMap.put(
            scope,
            ScreenData(
                state = Lifecycle.State.CREATED
            )
        )
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onCreated ${scope.screenTitle}")
    }

    /**
     * Dropping the entry also drops its time and screen data, and message rules can no longer
     * match this screen.
     */
    internal fun onDestroyed(scope: ScreenUnion) {
        screenTrackerMap.remove(scope)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onDestroyed ${scope.screenTitle}")
    }

    // Attach to events
    override fun onEventRaised(
        key: String,
        data: Map<String, Any>?,
        userDetails: UserDetails<*>?,
        instant: UtilsTime.Instant,
        persist: Boolean,
        copyDeviceState: Boolean
    ) {
        // trySend never suspends. Any exception is only printed, and the event is dropped.
        try {
            // trySend never suspends. The unlimited channel keeps the event until the sharing
            // coroutine takes it.
            eventsChannel.trySend(
                EventModel(
                    key = key,
                    data = data ?: hashMapOf(),
                    userDetails = userDetails
                )
            )
        } catch (e: Exception) {
            // Failures go only to standard error, not to the SDK logger.
            e.printStackTrace()
        }
    }

    /**
     * Leaves lastTimeCheck alone. The next tick moves it forward without adding time, because the
     * state is now below RESUMED.
     */
    internal fun onPaused(scope: ScreenUnion) {
        screenTrackerMap.get(scope)?.apply {
            state = Lifecycle.State.STARTED
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onPaused ${scope.screenTitle}")
    }

    internal fun onResumed(scope: ScreenUnion) {
        screenTrackerMap.get(scope)?.apply {
            // Resetting the baseline here keeps the time before this resume out of the next tick's
            // count.
            lastTimeCheck = nowMs
            state = Lifecycle.State.RESUMED
            // Each resume of any tracked screen raises the stored view count of every parsed
            // message by one.
            parsedMessages.forEach { (_, value) ->
                campaignDataPrefs.increaseScreenViewCount(value)
            }
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onResumed ${scope.screenTitle}")
    }

    /**
     * STARTED is also the state onPaused sets, so from here only a resume starts the time count.
     */
    internal fun onStarted(scope: ScreenUnion) {
        screenTrackerMap.get(scope)?.apply {
            state = Lifecycle.State.STARTED
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onStarted ${scope.screenTitle}")
    }

    internal fun onStopped(scope: ScreenUnion) {
        screenTrackerMap.get(scope)?.apply {
            // CREATED stands for stopped. The entry stays in the map until it is destroyed.
            state = Lifecycle.State.CREATED
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onStopped ${scope.screenTitle}")
    }

    /**
     * Replaced as a whole by processMessages; never changed in place.
     */
    private var messagesFlows: List<Flow<IAMMessage>> = mutableListOf()
    private var messagesFlowsJobs: List<Job> = arrayListOf()
    /**
     * Recreated on every processMessages call, so cancelling it stops the collectors from the
     * previous round.
     */
    private lateinit var collectScope: CoroutineScope
    /**
     * Ids of messages already displayed. The final filter of each message flow checks this list,
     * so a shown message is not emitted again.
     */
    internal var shownMessageIds = mutableListOf<String>()
    /**
     * Must be called again after parsedMessages changes, because the flows are built from the map
     * as it is at this moment.
     */
    fun processMessages() {
        CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] start processing messages ${iamModule.parsedMessages}")
        if (iamModule.parsedMessages.isEmpty())
            // With no messages the clock stops, so time counts and rule checks halt until messages
            // exist again.
            stopClockInvalidation()
        else
            startClockInvalidation()
        // Old jobs and the old scope are cancelled before the new ones are built, so only one set
        // of collectors runs.
        messagesFlowsJobs.forEach { it.cancel() }
        if (::collectScope.isInitialized)
            collectScope.cancel()
        collectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // One independent flow per message. SupervisorJob keeps one failing collector from
        // cancelling the rest.
        messagesFlows = iamModule.parsedMessages.map { generateMessageFlow(it.value) }
        messagesFlowsJobs = messagesFlows.map { messageFlow ->
            collectScope.launch(Dispatchers.Main) {
                messageFlow.collectLatest { result ->
                    if (result != null) {
                        CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] GoingToShow $result")
                        try {
                            // The id is recorded only after displayProperMessage returns without
                            // throwing. A null id is stored as "null".
                            iamModule.displayProperMessage(result)
                            shownMessageIds.add(
                                result.id ?: "null"
                            )
                            CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] shownMessageIds $shownMessageIds")
                        } catch (e: Exception) {
                            // A failed display is reported with the message id and exception text,
                            // and empty strings stand in for null ones.
                            CoreInternal.sharedInstance().events().recordSystemEvent(
                                "IN_APP_VIEW_FAILED",
                                hashMapOf<String, Any>().apply {
                                    put("id", result.id ?: "")
                                    put("reason", e.message ?: "")
                                }
                            )
                            CoreInternal.sharedInstance()?.L?.e("[ModuleIAMFlows] displayProperMessage Error $e")
                            // The failed message is removed and the stored messages are saved
                            // again. Its flow keeps running until the next processMessages call.
                            parsedMessages.remove(result.id)
                            iamModule.storeMessages()
                        }
                    }
                }
            }
        }
    }

    /**
     * Fragments are tracked from view creation to view destruction, so a fragment whose view is
     * destroyed loses its entry and its time.
     */
    private inner class FragmentStateMonitor : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentPaused(fm: FragmentManager, fragment: Fragment) {
            if (!activityAndFragmentAutoTracking)
                return
            onPaused(fragment.getScreenUnion())
        }

        override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
            if (!activityAndFragmentAutoTracking)
                return
            onResumed(fragment.getScreenUnion())
        }

        override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
            if (!activityAndFragmentAutoTracking)
                return
            onStarted(fragment.getScreenUnion())
        }

        override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
            if (!activityAndFragmentAutoTracking)
                return
            onStopped(fragment.getScreenUnion())
        }

        override fun onFragmentViewCreated(fm: FragmentManager, fragment: Fragment, v: View, savedInstanceState: Bundle?) {
            if (!activityAndFragmentAutoTracking)
                return
            onCreated(fragment.getScreenUnion())
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, fragment: Fragment) {
            if (!activityAndFragmentAutoTracking)
                return
            onDestroyed(fragment.getScreenUnion())
        }
    }
}

/**
 * Scope of the in-app message flows; they run on the main thread.
 */
val iamScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Ticks every [CLOCK_INTERVAL_MS] while in-app messages exist; time spent and the message rules
 * are evaluated on each tick.
 */
val clock = RefreshStateFlow()

/**
 * One second between ticks, so time spent grows in about 1000 ms steps.
 */
private const val CLOCK_INTERVAL_MS = 1000L
private var clockJob: Job? = null

/**
 * Synchronized, together with the isActive check, stops two callers from starting two tick loops.
 */
@Synchronized
fun startClockInvalidation() {
    if (clockJob?.isActive == true)
        return
    clockJob = iamScope.launch {
        // The first refresh happens at once and the delay comes after it, so rules are checked as
        // soon as the loop starts.
        while (isActive) {
            clock.refresh()
            delay(CLOCK_INTERVAL_MS)
        }
    }
}

@Synchronized
fun stopClockInvalidation() {
    // Clearing the reference lets the next start launch a new loop.
    clockJob?.cancel()
    clockJob = null
}

/**
 * False whenever the core instance or its config is missing, which turns off all automatic
 * activity and fragment tracking.
 */
val activityAndFragmentAutoTracking: Boolean
    get() = CoreInternal.sharedInstance()?.config?.inAppMessagingActivityAndFragmentAutoTracking ?: false

enum class TrackingScreenType {
    Activity,
    Fragment,
    /**
     * customNavigatedTo uses NamedScreen to find the custom screens it tears down.
     */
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

/**
 * Extension constructors, so activities, fragments and names all become ScreenUnion keys for
 * screenTrackerMap.
 */
fun Activity.getScreenUnion() = ScreenUnion(this)

fun Fragment.getScreenUnion() = ScreenUnion(this)

fun String.getScreenUnion() = ScreenUnion(this)
