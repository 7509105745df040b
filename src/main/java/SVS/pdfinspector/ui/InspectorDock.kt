/*
 * Renders a resizable panel pinned to one window edge with Jetpack Compose. InspectorDock stacks
 * ResizeHandle above a Surface for Dock.BOTTOM and puts it beside the Surface for every other dock
 * value, then fills the Surface with the caller's content. ResizeHandle turns drags along the
 * resize axis into raw pixel deltas sent to onResizePx. No size state is kept here, so the caller
 * must apply each delta and pass a new sizeDp back before the panel changes size.
 */
package SVS.pdfinspector.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A panel anchored to one edge of the window. It brings its own drag handle
 * for resizing. The content goes in the [content] slot.
 */
@Composable
fun InspectorDock(
    dock: Dock,
    transparent: Boolean,
    sizeDp: Dp,
    onResizePx: (Float) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // When transparent, the container is 80% opaque so content beneath shows through.
    val container = if (transparent)
        MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.80f)
    else
        MaterialTheme.colorScheme.surfaceContainer

    // Bottom panels round their two top corners. Other docks round their start corners, which sit
    // on the handle's side.
    val sideShape = if (dock == Dock.BOTTOM)
        RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    else
        RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)

    // The branches differ only in axis. BOTTOM fills the width and uses sizeDp as height; the
    // others fill the height and use sizeDp as width. Surface styling is the same in both.
    if (dock == Dock.BOTTOM) {
        Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Emitted first, so the 20 dp handle sits above the panel and adds to its sizeDp
            // height.
            ResizeHandle(dock, onResizePx)
            Surface(
                modifier = Modifier.fillMaxWidth().height(sizeDp),
                shape = sideShape, color = container, tonalElevation = 3.dp, shadowElevation = 8.dp,
            ) { content() }
        }
    } else {
        Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The handle comes first in the Row, so it sits on the start side and its 20 dp are
            // outside the sizeDp width.
            ResizeHandle(dock, onResizePx)
            Surface(
                modifier = Modifier.width(sizeDp).fillMaxHeight(),
                shape = sideShape, color = container, tonalElevation = 3.dp, shadowElevation = 8.dp,
            ) { content() }
        }
    }
}

@Composable
private fun ResizeHandle(dock: Dock, onResizePx: (Float) -> Unit) {
    val bg = MaterialTheme.colorScheme.outline
    if (dock == Dock.BOTTOM) {
        // Vertical drag: the delta in pixels goes to onResizePx.
        Box(
            Modifier.fillMaxWidth().height(20.dp)
                .pointerInput(Unit) {
                    // Consuming each change marks the movement as handled for other pointer
                    // handlers. drag is the y delta in pixels and is positive when moving down.
                    detectVerticalDragGestures { change, drag -> change.consume(); onResizePx(drag) }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The grip drawn is a 40 by 5 dp pill centred in the 20 dp strip, so the touch area is
            // larger than what is visible.
            Box(Modifier.size(width = 40.dp, height = 5.dp)
                .clip(RoundedCornerShape(3.dp)).background(bg))
        }
    } else {
        // Horizontal drag: the delta in pixels goes to onResizePx.
        Box(
            Modifier.fillMaxHeight().width(20.dp)
                .pointerInput(Unit) {
                    // drag is the x delta in pixels and is positive when moving right; mapping it
                    // to a size change is left to the caller.
                    detectHorizontalDragGestures { change, drag -> change.consume(); onResizePx(drag) }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(width = 5.dp, height = 40.dp)
                .clip(RoundedCornerShape(3.dp)).background(bg))
        }
    }
}
