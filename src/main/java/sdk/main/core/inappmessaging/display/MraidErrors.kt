package sdk.main.core.inappmessaging.display

/**
 * Why a message could not be shown.
 */
enum class MraidErrors {
    MraidJSNotFoundInHtml,
    HtmlNotLoaded,
    InvalidData,
}
