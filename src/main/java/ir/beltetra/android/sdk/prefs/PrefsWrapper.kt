/*
 * Backs Kotlin property delegates with one SharedPreferences file, so a subclass can declare a
 * field such as `var x by intPref()` and every read or write goes straight to the stored value.
 * Each delegate takes its key from an explicit prefKey or, on first access, from the property
 * name, and after a write through the property it notifies the registered SharedPrefsListener
 * objects. Map delegates keep one live map instance and serialize its changes back as a JSON list
 * of key/value wrappers. The liveData wrappers load the stored value once into a MutableLiveData
 * and send later setValue calls back into the wrapped delegate, with a loopback flag that stops
 * map changes from re-entering the write.
 */
package ir.beltetra.android.sdk.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.reflect.KProperty
import sdk.main.core.ext.fromJson
import sdk.main.core.ext.getJson
import sdk.main.core.ext.setOrPostValue

/**
 * A simple wrapper around [SharedPreferences] to streamline making changes to values via delegates.
 *
 * @param context: [Context]
 * @param sharedPreferencesName: The name of the [SharedPreferences]
 */
abstract class PrefsWrapper(
    private var context: Context,
    private val sharedPreferencesName: String = "${context.packageName}.Prefs",
) {
    /**
     * Listeners are notified only from the operator setValue of the two base delegates; LiveData
     * writes and map mutations do not reach them.
     */
    private val listeners = mutableListOf<SharedPrefsListener>()

    /**
     * Opened lazily on first use, with MODE_PRIVATE, under the name given at construction; the
     * default is the package name plus ".Prefs".
     */
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(
            sharedPreferencesName,
            Context.MODE_PRIVATE
        )
    }

    /**
     * This can be used to add further custom types or non-base types not listed below.
     * The value is stored as JSON.
     */
    inline fun <reified T : Any> pref(
        defaultValue: T? = null,
        prefKey: String? = null
    ) = object : NullablePrefDelegate<T?>(prefKey) {
        override fun getValue(preferencesKey: String): T? {
            // A missing key reads as "" and a null write stores "", so both cases take the same
            // fromJson path; defaultValue is returned only when that path yields null.
            return prefs.getString(preferencesKey, "")?.fromJson(T::class.java) ?: defaultValue
        }

        override fun setValue(preferencesKey: String, value: T?) {
            // Null is stored as an empty string rather than by removing the key.
            prefs.edit().putString(preferencesKey, value?.getJson() ?: "").apply()
        }
    }

    fun booleanPref(
        defaultValue: Boolean = false,
        prefKey: String? = null
    ) = object : NonNullPrefDelegate<Boolean>(prefKey) {
        // defaultValue is returned only while the key is absent and is never written; the other
        // numeric delegates below follow the same pattern.
        override fun getValue(preferencesKey: String): Boolean =
            prefs.getBoolean(preferencesKey, defaultValue)

        // apply() updates the in-memory preferences at once and persists them asynchronously, so a
        // following getValue already sees the new value.
        override fun setValue(preferencesKey: String, value: Boolean) =
            prefs.edit().putBoolean(preferencesKey, value).apply()
    }

    fun intPref(
        defaultValue: Int = 0,
        prefKey: String? = null
    ) = object : NonNullPrefDelegate<Int>(prefKey) {
        override fun getValue(preferencesKey: String): Int =
            prefs.getInt(preferencesKey, defaultValue)

        override fun setValue(preferencesKey: String, value: Int) =
            prefs.edit().putInt(preferencesKey, value).apply()
    }

    fun longPref(
        defaultValue: Long = 0,
        prefKey: String? = null
    ) = object : NonNullPrefDelegate<Long>(prefKey) {
        override fun getValue(preferencesKey: String): Long =
            prefs.getLong(preferencesKey, defaultValue)

        override fun setValue(preferencesKey: String, value: Long) =
            prefs.edit().putLong(preferencesKey, value).apply()
    }

    fun floatPref(
        defaultValue: Float = 0f,
        prefKey: String? = null
    ) = object : NonNullPrefDelegate<Float>(prefKey) {
        override fun getValue(preferencesKey: String): Float =
            prefs.getFloat(preferencesKey, defaultValue)

        override fun setValue(preferencesKey: String, value: Float) =
            prefs.edit().putFloat(preferencesKey, value).apply()
    }

    fun stringPref(
        defaultValue: String? = null,
        prefKey: String? = null
    ) = object : NullablePrefDelegate<String?>(prefKey) {
        override fun getValue(preferencesKey: String): String? =
            prefs.getString(preferencesKey, defaultValue)

        // Passing null to putString removes the key, so the next read returns defaultValue again.
        override fun setValue(preferencesKey: String, value: String?) =
            prefs.edit().putString(preferencesKey, value).apply()
    }

    /**
     * The default is an empty set rather than null, so a missing key reads as an empty set.
     */
    fun stringSetPref(
        defaultValue: Set<String>? = hashSetOf(),
        prefKey: String? = null
    ) = object : NullablePrefDelegate<Set<String>?>(prefKey) {
        override fun getValue(preferencesKey: String): Set<String>? {
            return prefs.getStringSet(preferencesKey, defaultValue)
        }

        override fun setValue(preferencesKey: String, value: Set<String>?) {
            // As with stringPref, a null set removes the key.
            prefs.edit().putStringSet(preferencesKey, value).apply()
        }
    }

    // With a HashMapPrefsDelegate, we can do something like below:
    //
    // var infoPairs: HashMap<String, String> by shared.hashMapPrefs()
    //
    // And then use something like "infoPairs["key"] = "something"", "infoPairs.clear()",
    // "infoPairs.remove()", etc.

    inline fun <reified Key, reified Value> hashMapPrefs(
        prefKey: String? = null
    ): HashMapPrefsDelegate<Key, Value> {
        // Stored as a JSON list of key/value wrappers
        val type = TypeToken.getParameterized(
            ArrayList::class.java,
            TypeToken.getParameterized(JsonMapWrapper::class.java, Key::class.java, Value::class.java).type
        ).type
        // The Type carries Key and Value because their generic arguments are erased at runtime and
        // Gson needs them; for example, hashMapPrefs<String, Int>() builds
        // ArrayList<JsonMapWrapper<String, Int>>.
        return HashMapPrefsDelegate(prefKey, type)
    }

    inline fun <reified Key, reified Value> linkedHashMapPrefs(
        prefKey: String? = null
    ): LinkedHashMapPrefsDelegate<Key, Value> {
        // Stored as a JSON list of key/value wrappers
        val type = TypeToken.getParameterized(
            ArrayList::class.java,
            TypeToken.getParameterized(JsonMapWrapper::class.java, Key::class.java, Value::class.java).type
        ).type
        return LinkedHashMapPrefsDelegate(prefKey, type)
    }

    /**
     * Called after each property write through a base delegate, in the order the listeners were
     * added.
     */
    private fun onPrefChanged(property: KProperty<*>) {
        for (listener in listeners) {
            listener.onSharedPrefChanged(property)
        }
    }

    /**
     * The property always returns one PrefsHashMap instance per delegate; edits to that map are
     * persisted by its change lambda, not by assigning the property.
     */
    inner class HashMapPrefsDelegate<Key, Value>(
        prefKey: String?,
        val typeToken: Type
    ) : NonNullPrefDelegate<HashMap<Key, Value>>(prefKey) {
        /**
         * Set by NonNullLiveDataPrefDelegate to push internalMap into its LiveData; otherwise it
         * does nothing.
         */
        var changedCallback: () -> Unit = {}
        var isInit = false
        /**
         * While true, the change lambda neither writes nor calls back, and setValue with the same
         * map returns at once.
         */
        var isLoopbackChange = false
        var internalMap: PrefsHashMap<Key, Value> =
            PrefsHashMap { changedMap ->
                if (this.prefKey != null) {
                    // Nothing is written until a key is known, which the first property access
                    // sets.
                    if (!isLoopbackChange) {
                        // The whole map is rewritten on each change as a list of JsonMapWrapper,
                        // so non-string keys survive JSON; for example, {1="a"} becomes a
                        // one-element list.
                        prefs.edit()
                            .putString(this.prefKey, changedMap.map { JsonMapWrapper(it.key, it.value) }.getJson())
                            .apply()

                        // The flag is raised around the callback: when the callback sets the
                        // LiveData to internalMap, that reaches setValue with the same instance
                        // and returns without writing or calling back again.
                        isLoopbackChange = true
                        changedCallback()
                        isLoopbackChange = false
                    }
                }
            }

        @Suppress("UNCHECKED_CAST")
        override fun getValue(preferencesKey: String): HashMap<Key, Value> {
            // Storage is read only once; later calls return the same instance, whose contents are
            // from then on the source of truth.
            if (!isInit) {
                isInit = true

                prefKey = preferencesKey
                val wrappers = prefs
                    .getString(preferencesKey, "")
                    ?.fromJson<ArrayList<JsonMapWrapper<Key?, Value?>>>(typeToken) ?: arrayListOf()
                val map = LinkedHashMap<Key, Value>(wrappers.size)
                for ((key, value) in wrappers) {
                    // Entries with a null key are dropped, while null values are kept through the
                    // unchecked cast.
                    if (key != null) {
                        map[key] = value as Value
                    }
                }
                internalMap.putAll(map)
            }

            return internalMap
        }

        /**
         * There are three cases. A different map replaces the contents. The same map outside a
         * loopback only fires changedCallback; for example, `infoPairs = infoPairs` refreshes
         * observers without writing. The same map during a loopback does nothing.
         */
        override fun setValue(preferencesKey: String, value: HashMap<Key, Value>) {
            if (internalMap !== value) {
                val temporaryLoopbackChange = isLoopbackChange
                // Clearing with the flag raised keeps the lambda from persisting or reporting the
                // intermediate empty map; the previous flag value is restored before putAll so the
                // new contents can be written.
                isLoopbackChange = true
                internalMap.clear()
                isLoopbackChange = temporaryLoopbackChange

                internalMap.putAll(value)
            } else if (!isLoopbackChange) {
                isLoopbackChange = true
                changedCallback()
            } else return

            // This reset covers both the replace branch and the callback branch.
            isLoopbackChange = false
        }
    }

    /**
     * Mirrors HashMapPrefsDelegate with LinkedHashMap types, using identical load, write and
     * loopback steps.
     */
    inner class LinkedHashMapPrefsDelegate<Key, Value>(
        prefKey: String?,
        val typeToken: Type
    ) : NonNullPrefDelegate<LinkedHashMap<Key, Value>>(prefKey) {
        var changedCallback: () -> Unit = {}
        var isInit = false
        var isLoopbackChange = false
        var internalMap: PrefsLinkedHashMap<Key, Value> =
            PrefsLinkedHashMap { changedMap ->
                if (this.prefKey != null) {
                    if (!isLoopbackChange) {
                        prefs.edit()
                            .putString(this.prefKey, changedMap.map { JsonMapWrapper(it.key, it.value) }.getJson())
                            .apply()

                        isLoopbackChange = true
                        changedCallback()
                        isLoopbackChange = false
                    }
                }
            }

        @Suppress("UNCHECKED_CAST")
        override fun getValue(preferencesKey: String): LinkedHashMap<Key, Value> {
            if (!isInit) {
                isInit = true

                prefKey = preferencesKey
                val wrappers = prefs
                    .getString(preferencesKey, "")
                    ?.fromJson<ArrayList<JsonMapWrapper<Key?, Value?>>>(typeToken) ?: arrayListOf()
                val map = LinkedHashMap<Key, Value>(wrappers.size)
                for ((key, value) in wrappers) {
                    if (key != null) {
                        map[key] = value as Value
                    }
                }
                internalMap.putAll(map)
            }

            return internalMap
        }

        override fun setValue(preferencesKey: String, value: LinkedHashMap<Key, Value>) {
            if (internalMap !== value) {
                val temporaryLoopbackChange = isLoopbackChange
                isLoopbackChange = true
                internalMap.clear()
                isLoopbackChange = temporaryLoopbackChange

                internalMap.putAll(value)
            } else if (!isLoopbackChange) {
                isLoopbackChange = true
                changedCallback()
            } else return

            isLoopbackChange = false
        }
    }

    // ## LiveData Delegates

    fun <T : Any> liveData(nonNullInnerPrefs: NonNullPrefDelegate<T>) = NonNullLiveDataPrefDelegate(nonNullInnerPrefs)

    @Suppress("UNCHECKED_CAST")
    inner class NonNullLiveDataPrefDelegate<T : Any>(var innerValue: NonNullPrefDelegate<T>) {
        private val liveData: MutableLiveData<T> = object : MutableLiveData<T>() {
            override fun setValue(value: T) {
                // Until the first getValue has loaded, setValue only updates the LiveData and
                // never writes to storage.
                if (isInitialized) {
                    innerValue.prefKey?.also { innerPrefKey ->
                        // Raised only for the delegate's own map, so a new map is still written.
                        (innerValue as? HashMapPrefsDelegate<*, *>)?.let { it.isLoopbackChange = it.internalMap === value }
                        (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.let { it.isLoopbackChange = it.internalMap === value }
                        // Before this call, each map delegate is told whether the value is its own
                        // map. If it is, the inner setValue returns at once; if it is not, the new
                        // contents are copied in and written. Because this uses the two-argument
                        // setValue, listeners are not notified.
                        innerValue.setValue(innerPrefKey, value)
                        (innerValue as? HashMapPrefsDelegate<*, *>)?.isLoopbackChange = false
                        (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.isLoopbackChange = false
                    }
                }

                (innerValue as? HashMapPrefsDelegate<*, *>)?.let {
                    // For map delegates, observers always receive the delegate's live internalMap,
                    // not the map the caller passed in.
                    super.setValue(it.internalMap as T)
                } ?: (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.let {
                    super.setValue(it.internalMap as T)
                } ?: super.setValue(value)
            }
        }

        private var isInitialized = false

        // Connects map mutations to this LiveData, so an edit made directly on the map reaches
        // observers.
        init {
            (innerValue as? HashMapPrefsDelegate<*, *>)?.let { hashMapPrefsDelegate ->
                hashMapPrefsDelegate.changedCallback = {
                    liveData.value = hashMapPrefsDelegate.internalMap as T
                }
            }
            (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.let { linkedHashMapPrefsDelegate ->
                linkedHashMapPrefsDelegate.changedCallback = {
                    liveData.value = linkedHashMapPrefsDelegate.internalMap as T
                }
            }
        }

        // The LiveData is filled from storage on first access only, and later calls return the
        // same object.
        operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableLiveData<T> {
            if (innerValue.prefKey == null) {
                innerValue.prefKey = property.name
            }
            if (!isInitialized) {
                // isInitialized is raised only after this call, so a setValue that reaches the
                // override during it skips the write-back.
                liveData.setOrPostValue(innerValue.getValue(innerValue.prefKey ?: property.name))
                isInitialized = true
            }
            return liveData
        }
    }

    /**
     * This overload is chosen for nullable delegates, which need no map handling.
     */
    fun <T> liveData(nullablePrefs: NullablePrefDelegate<T>) = NullableLiveDataPrefDelegate(nullablePrefs)

    inner class NullableLiveDataPrefDelegate<T>(var innerValue: NullablePrefDelegate<T>) {
        private val liveData: MutableLiveData<T> = object : MutableLiveData<T>() {
            // Same flow as the non-null wrapper: storage is written only once the initial load has
            // happened and a key is known.
            override fun setValue(value: T) {
                if (isInitialized) {
                    innerValue.prefKey?.also {
                        innerValue.setValue(it, value)
                    }
                }
                super.setValue(value)
            }
        }

        private var isInitialized = false

        operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableLiveData<T> {
            if (innerValue.prefKey == null) {
                innerValue.prefKey = property.name
            }
            if (!isInitialized) {
                liveData.setOrPostValue(innerValue.getValue(innerValue.prefKey ?: property.name))
                isInitialized = true
            }
            return liveData
        }
    }

    // Listening

    interface SharedPrefsListener {
        fun onSharedPrefChanged(property: KProperty<*>)
    }

    /**
     * Duplicates are allowed. add returns true, and remove drops the first matching entry and
     * returns whether one was found.
     */
    fun addListener(sharedPrefsListener: SharedPrefsListener) = listeners.add(sharedPrefsListener)
    fun removeListener(sharedPrefsListener: SharedPrefsListener) = listeners.remove(sharedPrefsListener)

    @Suppress("unused")
    fun clearListeners() = listeners.clear()

    /**
     * The two abstract methods take an explicit key, while the operator functions derive that key
     * and add listener notification.
     */
    abstract inner class NonNullPrefDelegate<T : Any?>(var prefKey: String?) {
        abstract fun getValue(preferencesKey: String): T
        abstract fun setValue(preferencesKey: String, value: T)

        // The also block runs only when prefKey is null, so the first access adopts the property
        // name as the key; if one delegate instance backs several properties, the first name is
        // kept.
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getValue(prefKey ?: property.name.also {
            if (prefKey == null) {
                prefKey = it
            }
        })

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            setValue(prefKey ?: property.name.also {
                if (prefKey == null) {
                    prefKey = it
                }
            }, value)
            // This runs after the write has been applied, and listeners receive the KProperty, not
            // the key.
            onPrefChanged(property)
        }
    }

    /**
     * Same contract as NonNullPrefDelegate; the separate type lets the liveData overloads pick the
     * nullable wrapper.
     */
    abstract inner class NullablePrefDelegate<T : Any?>(var prefKey: String?) {
        abstract fun getValue(preferencesKey: String): T
        abstract fun setValue(preferencesKey: String, value: T)

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getValue(prefKey ?: property.name.also {
            if (prefKey == null) {
                prefKey = it
            }
        })

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            setValue(prefKey ?: property.name.also {
                if (prefKey == null) {
                    prefKey = it
                }
            }, value)
            onPrefChanged(property)
        }
    }
}
