/*
 * Holds a message's conditions on the screen title and checks them against a ScreenUnion, joining
 * each term's result by the conjunction, AND when unset.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ScreenUnion
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

/**
 * Terms on the screen title, joined by termsConjunction.
 */
data class ActivityNames(
    var termsConjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

internal fun ActivityNames.doesScreenCompliesTo(screenUnion: ScreenUnion) =
    when (termsConjunction ?: Conjunction.AND) {
        /**
         * With terms null or empty, AND matches every screen and OR matches none.
         */
        Conjunction.AND -> terms.orEmpty().all { it.doesScreenCompliesTo(screenUnion) }
        Conjunction.OR -> terms.orEmpty().any { it.doesScreenCompliesTo(screenUnion) }
    }
