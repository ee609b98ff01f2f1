/*
 * Decides whether an in-app message condition holds: accepts turns the actual value into a string
 * and compares it with the configured string under the chosen operator. ActivityViews.accepts
 * calls it with a screen view count, and the Terms overload passes the term's own value. Numeric
 * operators parse both sides as doubles, and list and range operators split the configured value
 * on commas.
 */
package sdk.main.core.inappmessaging.model.message.enumeration
import sdk.main.core.inappmessaging.model.message.Terms

/**
 * How a term's configured value is compared with the actual value; see [accepts].
 */
enum class Operator {
    EQUAL_TO,
    NOT_EQUAL_TO,
    IS_NOT_EMPTY,
    ONE_OF,
    NONE_OF,
    STARTS_WITH,
    ENDS_WITH,
    MATCHES_REGEX,
    CONTAINS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL_TO,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL_TO,
    BETWEEN,
    NOT_BETWEEN
}

fun Operator?.accepts(value: String?, other: Any?): Boolean {
    val otherValue = other?.toString()
    // A null operator counts as EQUAL_TO, so a condition without one needs an exact string match.
    return when (this ?: Operator.EQUAL_TO) {
        Operator.EQUAL_TO -> value == otherValue
        Operator.NOT_EQUAL_TO -> value != otherValue
        // The configured value is ignored here; only the actual value must be non-null and
        // non-empty.
        Operator.IS_NOT_EMPTY -> otherValue.isNullOrEmpty().not()
        // Items are not trimmed: value "a,b" accepts "b", but "a, b" does not, since its second
        // item is " b".
        Operator.ONE_OF -> value?.split(",")?.contains(otherValue) ?: false
        Operator.NONE_OF -> (value?.split(",")?.contains(otherValue) ?: false).not()
        // A null configured value becomes "", which every non-null actual value starts with.
        Operator.STARTS_WITH -> otherValue?.startsWith(value ?: "") ?: false
        Operator.ENDS_WITH -> otherValue?.endsWith(value ?: "") ?: false
        // containsMatchIn finds the pattern anywhere, so "a" accepts "cat" unless the pattern is
        // anchored.
        Operator.MATCHES_REGEX -> value?.toRegex()?.containsMatchIn(otherValue ?: "") ?: false
        Operator.CONTAINS -> otherValue?.contains(value ?: "") ?: false
        // If either side does not parse as a double, the result is false; value "10" with a view
        // count of 7 compares 7.0 < 10.0 and gives true.
        Operator.LESS_THAN -> {
            val actual = otherValue?.toDoubleOrNull()
            val limit = value?.toDoubleOrNull()
            actual != null && limit != null && actual < limit
        }
        Operator.LESS_THAN_OR_EQUAL_TO -> {
            val actual = otherValue?.toDoubleOrNull()
            val limit = value?.toDoubleOrNull()
            actual != null && limit != null && actual <= limit
        }
        Operator.GREATER_THAN -> {
            val actual = otherValue?.toDoubleOrNull()
            val limit = value?.toDoubleOrNull()
            actual != null && limit != null && actual > limit
        }
        Operator.GREATER_THAN_OR_EQUAL_TO -> {
            val actual = otherValue?.toDoubleOrNull()
            val limit = value?.toDoubleOrNull()
            actual != null && limit != null && actual >= limit
        }
        // Both bounds are inclusive, so "1,5" accepts 1 and 5; a reversed pair such as "5,1" makes
        // an empty range that accepts nothing.
        Operator.BETWEEN -> {
            val range = value.toDoubleRange()
            val actual = otherValue?.toDoubleOrNull()
            range != null && actual != null && range.contains(actual)
        }
        Operator.NOT_BETWEEN -> {
            val range = value.toDoubleRange()
            val actual = otherValue?.toDoubleOrNull()
            // An unreadable range accepts every actual value, but an actual value that is not a
            // number is rejected.
            range == null
                    || (actual != null
                    && range.contains(actual).not())
        }
    }
}

// Parses "lo,hi" into a range; null if not exactly two numbers
private fun String?.toDoubleRange(): ClosedFloatingPointRange<Double>? {
    val bounds = this?.split(",")
    if (bounds?.size == 2) {
        val lo = bounds[0].toDoubleOrNull()
        val hi = bounds[1].toDoubleOrNull()
        if (lo != null && hi != null) {
            return lo..hi
        }
    }
    return null
}

fun Operator?.accepts(term: Terms, other: Any?): Boolean {
    return accepts(term.value, other)
}
