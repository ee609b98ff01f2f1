package ir.beltetra.android.sdk.prefs

/**
 * One map entry as PrefsWrapper's map delegates store it in JSON.
 */
data class JsonMapWrapper<Key, Value>(
    val key: Key,
    val value: Value,
)
