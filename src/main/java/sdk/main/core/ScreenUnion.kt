/*
 * Wraps one screen source given at construction (an activity, a fragment or a plain name) and
 * derives from it a display title, a tracking type and an identity for equality. Activities and
 * fragments are held weakly, so each derived value is recomputed through fromAll on every access
 * and changes once the referent is collected.
 */
package sdk.main.core

import android.app.Activity
import sdk.main.core.inappmessaging.CustomScreenTitle
import java.lang.ref.WeakReference

/**
 * Identifies a screen by its activity, its fragment or a custom name.
 */
class ScreenUnion private constructor() {
    /**
     * Only one of these three fields is set, by whichever public constructor ran; the weak
     * references let the wrapped activity or fragment be garbage-collected.
     */
    private var activity: WeakReference<Activity>? = null
    private var fragment: WeakReference<androidx.fragment.app.Fragment>? = null
    private var customScreen: String? = null

    constructor(activity: Activity) : this() {
        this.activity = WeakReference(activity)
    }

    constructor(fragment: androidx.fragment.app.Fragment) : this() {
        this.fragment = WeakReference(fragment)
    }

    constructor(customScreen: String) : this() {
        this.customScreen = customScreen
    }

    private fun <T> fromAll(
        ifActivity: (Activity) -> T?,
        ifFragment: (androidx.fragment.app.Fragment) -> T?,
        ifCustomScreen: (String) -> T?
    ): T? {
        // Checks sources in the order activity, fragment, custom name and returns the first
        // non-null callback result; a cleared weak reference is skipped, so the result is null
        // once the referent is gone.
        activity?.get()?.let { act ->
            ifActivity(act)?.let { return it }
        }
        fragment?.get()?.let { frag ->
            ifFragment(frag)?.let { return it }
        }
        customScreen?.let { screen ->
            ifCustomScreen(screen)?.let { return it }
        }
        return null
    }

    val filledItem: Any?
        get() = fromAll(
            ifActivity = { it },
            ifFragment = { it },
            ifCustomScreen = { it }
        )

    val screenTitle: String
        get() {
            // Prefers the title a CustomScreenTitle screen supplies, else the class name, short or
            // fully qualified per config: an activity class a.b.MainActivity gives "MainActivity"
            // with short names on and "a.b.MainActivity" otherwise; "" after collection.
            return fromAll<String>(
                ifActivity = { act ->
                    (act as? CustomScreenTitle)?.customScreenTitle
                        ?: if (shouldUseShortNames) {
                            act.javaClass.simpleName
                        } else {
                            act.javaClass.name
                        }
                },
                ifFragment = { frag ->
                    (frag as? CustomScreenTitle)?.customScreenTitle
                        ?: if (shouldUseShortNames) {
                            frag.javaClass.simpleName
                        } else {
                            frag.javaClass.name
                        }
                },
                ifCustomScreen = { it }
            ) ?: ""
        }

    val trackingScreenType: TrackingScreenType
        get() {
            // Falls back to Activity when nothing is filled, which happens after the weak referent
            // is collected.
            return fromAll(
                ifActivity = { TrackingScreenType.Activity },
                ifFragment = { TrackingScreenType.Fragment },
                ifCustomScreen = { TrackingScreenType.NamedScreen }
            ) ?: TrackingScreenType.Activity
        }

    override fun equals(other: Any?): Boolean {
        // Equality is by the wrapped object or name, so two unions over the same activity instance
        // are equal; two unions whose referents were both collected also compare equal, as both
        // sides are null.
        return other is ScreenUnion && filledItem == other.filledItem
    }

    override fun hashCode(): Int {
        // Hashes the same item equals compares, keeping the two consistent; it becomes 0 after
        // collection.
        return filledItem?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ScreenUnion{${fromAll(
            ifActivity = { "Activity=$it" },
            ifFragment = { "Fragment=$it" },
            ifCustomScreen = { "CustomScreen=$it" }
        )}}"
    }

    private val shouldUseShortNames: Boolean
        get() {
            // Read on each title computation; false when the core instance or its config is
            // unavailable.
            return CoreInternal.sharedInstance()?.config?.autoTrackingUseShortName ?: false
        }
}
