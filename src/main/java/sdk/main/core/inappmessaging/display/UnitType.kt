package sdk.main.core.inappmessaging.display

/**
 * The unit of a Dimension value.
 */
enum class UnitType {
    PX,
    DP,
    PERCENT,
}
