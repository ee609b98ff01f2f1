/*
 * Each constant ties one cell of a three-by-three grid (top, center or bottom by start, center or
 * end) to the Compose Alignment that places the viewport there.
 */
package sdk.main.core.inappmessaging.display

import androidx.compose.ui.Alignment

/**
 * Where the viewport sits on the screen.
 */
enum class ViewportPosition(val alignment: Alignment) {
    TOP_START(Alignment.TopStart),
    TOP_CENTER(Alignment.TopCenter),
    TOP_END(Alignment.TopEnd),
    CENTER_START(Alignment.CenterStart),
    CENTER(Alignment.Center),
    CENTER_END(Alignment.CenterEnd),
    BOTTOM_START(Alignment.BottomStart),
    BOTTOM_CENTER(Alignment.BottomCenter),
    BOTTOM_END(Alignment.BottomEnd),
}
