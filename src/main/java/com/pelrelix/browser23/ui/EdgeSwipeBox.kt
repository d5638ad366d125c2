/*
 * Wraps content in a Box that watches touches for horizontal swipes starting near the left or
 * right edge and turns them into back or forward navigation. Events are read at the Initial pass,
 * so the detector sees them before children do. Once a drag is judged horizontal, its changes are
 * consumed so children do not also act on that movement. A back swipe must start in the left strip
 * and move right past the threshold; forward mirrors this on the right.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun EdgeSwipeBox(
    onGoBack: () -> Unit,
    onGoForward: () -> Unit,
    canGoBack: Boolean,
    canGoForward: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Edge strip width and travel threshold are converted to pixels for the current density, e.g.
    // at density 3 the strip is 72px and the threshold 300px.
    val edgePx = with(density) { 24.dp.toPx() }
    val thresholdPx = with(density) { 100.dp.toPx() }

    // Pointer events are observed at the Initial pass, before child handlers see them.
    val pointerBlock: suspend PointerInputScope.() -> Unit = remember(edgePx, canGoBack, canGoForward, thresholdPx, onGoBack, onGoForward) {
        {
            awaitPointerEventScope {
                while (true) {
                    val down = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull()
                        ?: continue
                    // Only a new touch starts a swipe, not a finger that slides into the strip.
                    if (!down.pressed || down.previousPressed) continue
                    val startX = down.position.x
                    val width = size.width.toFloat()
                    val inBackEdge = startX < edgePx && canGoBack
                    // With width 1080px and a 72px strip, a forward swipe must start right of x =
                    // 1008.
                    val inForwardEdge = startX > width - edgePx && canGoForward
                    if (!inBackEdge && !inForwardEdge) continue

                    var totalDx = 0f
                    var dominantHorizontal = false
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // An event with no changes ends the gesture without navigating.
                        val change = event.changes.firstOrNull() ?: break
                        if (!change.pressed) {
                            if (dominantHorizontal) {
                                if (inBackEdge && totalDx > thresholdPx) onGoBack()
                                else if (inForwardEdge && totalDx < -thresholdPx) onGoForward()
                            }
                            break
                        }
                        val delta = change.positionChange()
                        // Delta (10, 6) counts as horizontal since 10 > 9, but (10, 7) does not
                        // yet; once set, the flag stays for the rest of the gesture.
                        if (!dominantHorizontal &&
                            kotlin.math.abs(delta.x) > kotlin.math.abs(delta.y) * 1.5f
                        ) {
                            dominantHorizontal = true
                        }
                        if (dominantHorizontal) {
                            // Only deltas after dominance is reached are summed, so earlier
                            // movement does not count toward the threshold.
                            totalDx += delta.x
                            change.consume()
                        }
                    }
                }
            }
        }
    }

    // The pointerInput keys include pointerBlock, so a change to the flags or callbacks restarts
    // the gesture loop.
    Box(
        modifier = modifier.pointerInput(canGoBack, canGoForward, pointerBlock),
    ) {
        content()
    }
}
