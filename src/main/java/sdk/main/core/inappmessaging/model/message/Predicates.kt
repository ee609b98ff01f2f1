/*
 * Checks one predicate against an event: it looks up its term in the event's data, compares that
 * value using the operator, and passes the result through withNegate with the negate flag.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.accepts
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

/**
 * A condition on one field of an event's data.
 */
data class Predicates(
    var term: String? = null,
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null
)

fun Predicates.accepts(event: EventModel) = negate.withNegate {
    /**
     * A null operator gives false here before any comparison is made, and a key missing from the
     * data compares as null.
     */
    operator?.accepts(value, event.data[term]) ?: false
}
