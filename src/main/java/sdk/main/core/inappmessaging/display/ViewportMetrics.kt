package sdk.main.core.inappmessaging.display

/**
 * Data object to maintain information about current viewport of an In App Message
 */
data class ViewportMetrics(
    var breakpointWidth: Dimension? = null,
    var top: Dimension? = Dimension(0.0f, UnitType.DP),
    var bottom: Dimension? = Dimension(0.0f, UnitType.DP),
    var start: Dimension? = Dimension(0.0f, UnitType.DP),
    var end: Dimension? = Dimension(0.0f, UnitType.DP),
    var width: Dimension? = null,
    var height: Dimension? = null
)
