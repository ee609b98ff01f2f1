/*
 * Maps a message type name to its enum case regardless of case; null or unknown names yield null,
 * unlike CountDownType.
 */
package sdk.main.core.pushmessaging

enum class MessageType {
    TEXT,
    CAROUSEL,
    RATING,
    BANNER,
    TIMER;

    companion object {
        fun fromString(value: String?): MessageType? {
            return try {
                MessageType.valueOf(value?.uppercase() ?: return null)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
