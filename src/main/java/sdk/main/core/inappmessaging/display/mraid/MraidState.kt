/*
 * Defines the MRAID states and their lowercase labels, with a case-insensitive label lookup that
 * returns null for null, empty or unknown labels.
 */
package sdk.main.core.inappmessaging.display.mraid

enum class MraidState(val label: String) {
    Loading("loading"),
    Default("default"),
    Resized("resized"),
    Expanded("expanded"),
    Hidden("hidden");

    companion object {
        fun fromString(label: String?): MraidState? {
            if (label.isNullOrEmpty()) {
                return null
            }
            // "LOADING" matches Loading.
            return entries.firstOrNull { it.label.equals(label, ignoreCase = true) }
        }
    }
}
