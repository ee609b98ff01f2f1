package ir.beltetra.android.sdk.prefs

/**
 * A HashMap that reports itself to onChanged after every change, so a delegate can write it
 * through to the preferences.
 */
class PrefsHashMap<Key, Value>(
    private val onChanged: (PrefsHashMap<Key, Value>) -> Unit,
) : HashMap<Key, Value>() {
    override fun put(key: Key, value: Value): Value? = super.put(key, value).also { onChanged(this) }

    override fun putAll(from: Map<out Key, Value>) {
        super.putAll(from)
        onChanged(this)
    }

    override fun remove(key: Key): Value? = super.remove(key).also { onChanged(this) }

    override fun clear() {
        super.clear()
        onChanged(this)
    }
}
