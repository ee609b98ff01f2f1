/*
 * Parses a count-down kind regardless of case; null input yields null, and any unrecognised text
 * falls back to END_TIME.
 */
package sdk.main.core.pushmessaging

enum class CountDownType {
    DURATION,
    END_TIME;

    companion object {
        fun fromString(value: String?): CountDownType? {
            return try {
                CountDownType.valueOf(value?.uppercase() ?: return null)
            } catch (e: IllegalArgumentException) {
                END_TIME
            }
        }

    }
}
