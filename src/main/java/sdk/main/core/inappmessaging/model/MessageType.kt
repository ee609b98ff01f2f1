package sdk.main.core.inappmessaging.model

/**
 * The layout of an in-app message; only HTML is drawn.
 */
enum class MessageType {
    HTML,
    UNSUPPORTED
}
