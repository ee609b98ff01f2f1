/*
 * Exposes one map both as a MutableMap and as a MutableStateFlow. clear, put, putAll and both
 * remove overloads call onDataChanged. The flow starts out holding the same map instance, so
 * editing the map in place does not make it emit; a new value must be assigned to notify
 * collectors.
 */
package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow

class MapStateFlow<K, V>(
    private val delegatedMap: MutableMap<K, V>,
    private val stateFlow: MutableStateFlow<Map<K, V>> = MutableStateFlow(delegatedMap),
    private val onDataChanged: (MapStateFlow<K, V>) -> Unit =  {}
) : MutableMap<K, V> by delegatedMap,
    MutableStateFlow<Map<K, V>> by stateFlow {

    val mapData get() = delegatedMap

    fun changed() {
        onDataChanged(this)
    }
    override fun clear() {
        delegatedMap.clear()
        changed()
    }

    // The callback fires even when nothing changed, for example when removing a key that is
    // absent.
    override fun put(key: K, value: V): V? = delegatedMap.put(key, value).also {
        changed()
    }

    override fun remove(key: K): V? = delegatedMap.remove(key).also {
        changed()
    }

    override fun putAll(from: Map<out K, V>) {
        delegatedMap.putAll(from)
        changed()
    }

    override fun remove(key: K, value: V): Boolean =
        delegatedMap.remove(key, value).also {
            changed()
        }

    override var value: Map<K, V>
        get() = stateFlow.value
        set(value) { stateFlow.value = value }
}
