/*
 * JSON helpers built on Gson: a new Gson is created on each access, and parse failures come back
 * as null.
 */
package sdk.main.core.ext

import com.google.gson.Gson
import java.lang.reflect.Type

val gson: Gson
    get() {
        return Gson()
    }

fun <T> String.fromJson(cls: Type): T? {
    return try {
        gson.fromJson(this, cls)
    } catch (_: Exception) {
        null
    }
}

fun Any.getJson(): String {
    return gson.toJson(this)
}
