package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

/**
 * A condition on one field; predicates are read only when matching events.
 */
data class Terms(
    var term: String? = null,
    var negate: Boolean = false,

    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null,

    var predicatesConjunction: Conjunction? = null,
    var predicates: ArrayList<Predicates> = arrayListOf()
)
