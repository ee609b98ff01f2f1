/*
 * Holds overlay settings and replaces missing or out-of-range values with defaults on read, and
 * equality and hashing use these defaulted values.
 */
package sdk.main.core.inappmessaging.display

data class Overlay(
    private val color: String?,
    private val opacity: Float?,
    private val dismissible: Boolean? = true
) {
    fun getColor(): String {
        if (color == null || color.isEmpty()) return "#000000"
        // A bare hex value gains the prefix, so "FF0000" becomes "#FF0000".
        return if (color.startsWith("#")) {
            color
        } else "#$color"
    }

    fun getOpacity(): Float {
        // Null, NaN and out-of-range values fall back, so 1.5f returns 0.3f.
        if (opacity != null && opacity in 0.0f..1.0f) {
            return opacity
        }

        return 0.3f
    }

    val isDismissible: Boolean
        get() = dismissible ?: true

    // Compares the normalized values rather than the raw ones.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Overlay) return false
        // So Overlay(null, null) equals Overlay("#000000", 0.3f, true).
        return getColor() == other.getColor() &&
            getOpacity() == other.getOpacity() &&
            isDismissible == other.isDismissible
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(getColor(), getOpacity(), isDismissible)
    }
}
