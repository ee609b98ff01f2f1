package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

/**
 * Terms on a raised event (its key, and its data through each term's predicates), joined by
 * termsConjunction.
 */
data class CustomEvent(
    var termsConjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

fun CustomEvent.accepts(event: EventModel) =
    when (termsConjunction ?: Conjunction.AND) {
        Conjunction.AND -> terms.orEmpty().all { it.accepts(event) }
        Conjunction.OR -> terms.orEmpty().any { it.accepts(event) }
    }
