/*
 * Checks that map preferences declared with liveData persist. A fresh wrapper must read back a
 * HashMap set through LiveData, and a LinkedHashMap including an entry put into the held map after
 * it was set.
 */
package ir.beltetra.android.sdk.prefs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsWrapperTest {
    class Prefs : PrefsWrapper(RuntimeEnvironment.getApplication()) {
        val plain by liveData(hashMapPrefs<String, Int>())
        val linked by liveData(linkedHashMapPrefs<String, Int>())
    }

    @Test
    fun mapsSetThroughLiveDataAreStoredWithTheirLaterChanges() {
        val prefs = Prefs()
        val seen = mutableListOf<Map<String, Int>>()
        // Each emitted map is copied, so later in-place changes cannot alter what was recorded.
        prefs.linked.observeForever { seen += LinkedHashMap(it) }
        prefs.plain.value = hashMapOf("a" to 1)
        prefs.linked.value = linkedMapOf("a" to 1)
        // This changes the map held by the LiveData without setting value again; both the reloaded
        // wrapper and the last observed copy require this change to be stored and emitted.
        prefs.linked.value!!["b"] = 2
        val reloaded = Prefs()
        assertEquals(mapOf("a" to 1), reloaded.plain.value)
        assertEquals(mapOf("a" to 1, "b" to 2), reloaded.linked.value)
        assertEquals(mapOf("a" to 1, "b" to 2), seen.last())
    }
}
