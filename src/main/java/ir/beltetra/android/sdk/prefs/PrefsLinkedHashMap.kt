package ir.beltetra.android.sdk.prefs

/**
 * A LinkedHashMap that reports itself to onChanged after every change, so a delegate can write it
 * through to the preferences.
 */
class PrefsLinkedHashMap<Key, Value>(
    private val onChanged: (PrefsLinkedHashMap<Key, Value>) -> Unit,
) : LinkedHashMap<Key, Value>() {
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
