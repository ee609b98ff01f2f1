package sdk.main.core.inappmessaging

/**
 * An activity or fragment that implements this is matched under its own title instead of its
 * class name.
 */
interface CustomScreenTitle {
    val customScreenTitle: String?
}
