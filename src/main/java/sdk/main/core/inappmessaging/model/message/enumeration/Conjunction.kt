package sdk.main.core.inappmessaging.model.message.enumeration

/**
 * How several terms or predicates are joined; a missing conjunction means AND.
 */
enum class Conjunction {
    AND,
    OR
}
