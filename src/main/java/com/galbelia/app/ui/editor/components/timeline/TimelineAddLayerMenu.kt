/*
 * Builds the timeline's "add layer" dropdown: a six-row main menu plus three sibling dropdowns
 * that act as submenus for Plugin, Control and Track. Footage, Audio and Text add a layer at once
 * by passing their label to onAddLayer, while the other three rows only fire caller-supplied
 * toggles. The composable holds no state of its own, so every open or closed flag comes from the
 * caller, and closing happens only through onDismissMenu. Each submenu shows only while both its
 * own flag and the main `expanded` flag are true. Every leaf item calls onDismissMenu before its
 * action.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Square
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Control and Track flags default to false and their toggles to no-ops, so a caller that omits
 * them gets rows that do nothing. The track callbacks are nullable, and a null one makes its item
 * only close the menu.
 */
@Composable
fun TimelineAddLayerMenu(
    expanded: Boolean,
    onDismissMenu: () -> Unit,
    shapesSubMenuExpanded: Boolean,
    onShapesSubMenuToggle: () -> Unit,
    controlSubMenuExpanded: Boolean = false,
    onControlSubMenuToggle: () -> Unit = {},
    trackSubMenuExpanded: Boolean = false,
    onTrackSubMenuToggle: () -> Unit = {},
    onAddLayer: (String) -> Unit,
    onTrackFirstItem: (() -> Unit)? = null,
    onTrackSecondItem: (() -> Unit)? = null
) {
    // The width of 130 dp matches the x offset of 130 dp given to every submenu, so the submenus
    // open just to the right of this menu; changing one without the other leaves a gap or an
    // overlap.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissMenu,
        modifier = Modifier
            .width(130.dp)
            .background(Color(0xFF1E1E1E))
            .border(0.5.dp, Color(0xFF333333)),
        offset = DpOffset(0.dp, 0.dp)
    ) {
        // onDismissMenu runs before onAddLayer, so the menu is already closing when the layer is
        // added. The shown label is also the value passed to onAddLayer, so renaming the text
        // changes what the caller receives. Row backgrounds alternate 2E2E2E and 242424 to stripe
        // the list.
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.Movie, Color(0xFFEC407A), "Footage") },
            onClick = { onDismissMenu(); onAddLayer("Footage") },
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF2E2E2E)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.QueueMusic, Color(0xFF66BB6A), "Audio") },
            onClick = { onDismissMenu(); onAddLayer("Audio") },
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF242424)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.TextFormat, Color(0xFFCE93D8), "Text") },
            onClick = { onDismissMenu(); onAddLayer("Text") },
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF2E2E2E)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        // This row only calls the toggle and does not dismiss, so the main menu stays open while
        // the shapes submenu opens beside it.
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.Extension, Color(0xFFFF8A65), "Plugin") },
            onClick = onShapesSubMenuToggle,
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF242424)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.RemoveRedEye, Color(0xFF64B5F6), "Control") },
            onClick = onControlSubMenuToggle,
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF2E2E2E)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.Transform, Color(0xFFFFCA28), "Track") },
            onClick = onTrackSubMenuToggle,
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF242424)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
    }

    // The `&& expanded` check hides this submenu whenever the main menu closes, even if the caller
    // leaves shapesSubMenuExpanded true. A tap outside the submenu goes to the same onDismissMenu
    // as the main menu. The negative y offset moves it up, to -60 dp here, compared with -45 dp
    // and -30 dp for the other two submenus.
    DropdownMenu(
        expanded = shapesSubMenuExpanded && expanded,
        onDismissRequest = onDismissMenu,
        modifier = Modifier
            .width(120.dp)
            .background(Color(0xFF1E1E1E))
            .border(0.5.dp, Color(0xFF333333)),
        offset = DpOffset(130.dp, (-60).dp)
    ) {
        // Each triple holds the icon, the label (also the onAddLayer value) and the tint. Solid
        // and Square share the Square icon. Stripes come from the index: Solid at 0 gets 2E2E2E
        // and Square at 1 gets 242424.
        listOf(
            Triple(Icons.Default.Square, "Solid", Color(0xFFFF9800)),
            Triple(Icons.Default.Square, "Square", Color(0xFFFFB74D)),
            Triple(Icons.Default.Circle, "Circle", Color(0xFFFF8A65)),
            Triple(Icons.Default.Star, "Star", Color(0xFFFFD54F))
        ).forEachIndexed { index, (icon, text, color) ->
            DropdownMenuItem(
                text = { TimelineAddLayerMenuItemText(icon, color, text) },
                onClick = { onDismissMenu(); onAddLayer(text) },
                modifier = Modifier.fillMaxWidth().height(30.dp).background(if (index % 2 == 0) Color(0xFF2E2E2E) else Color(0xFF242424)),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            )
        }
    }

    // This opens under the same rule as the shapes submenu, with its own flag and'`expanded` both
    // required. It is 135 dp wide and offset 130 dp right and 45 dp up.
    DropdownMenu(
        expanded = controlSubMenuExpanded && expanded,
        onDismissRequest = onDismissMenu,
        modifier = Modifier
            .width(135.dp)
            .background(Color(0xFF1E1E1E))
            .border(0.5.dp, Color(0xFF333333)),
        offset = DpOffset(130.dp, (-45).dp)
    ) {
        // Like every leaf item, this dismisses the whole menu first and then adds a layer named by
        // its label.
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.PictureInPicture, Color(0xFFD32F2F), "Adjustment") },
            onClick = { onDismissMenu(); onAddLayer("Adjustment") },
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF2E2E2E)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.Videocam, Color(0xFFFF8A80), "Camera") },
            onClick = { onDismissMenu(); onAddLayer("Camera") },
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF242424)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
        // The label contains a space, and onAddLayer receives "Null Object" exactly as written.
        DropdownMenuItem(
            text = { TimelineAddLayerMenuItemText(Icons.Default.Visibility, Color(0xFF90A4AE), "Null Object") },
            onClick = { onDismissMenu(); onAddLayer("Null Object") },
            modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF2E2E2E)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        )
    }

    // This Track submenu is the widest, at 140 dp. Only its items call the nullable track
    // callbacks, not onAddLayer.
    DropdownMenu(
        expanded = trackSubMenuExpanded && expanded,
        onDismissRequest = onDismissMenu,
        modifier = Modifier
            .width(140.dp)
            .background(Color(0xFF1E1E1E))
            .border(0.5.dp, Color(0xFF333333)),
        offset = DpOffset(130.dp, -30.dp)
    ) {
        // The items are emitted straight into this DropdownMenu's content, so they stack like the
        // other submenu rows.
        TimelineAddLayerMenuTrackContent(onDismissMenu, onTrackFirstItem, onTrackSecondItem)
    }
}

/** One row label of the add menu: the coloured icon, then the white text. */
@Composable
fun TimelineAddLayerMenuItemText(icon: ImageVector, color: Color, text: String) {
    // The row centres its children vertically so the 14 dp icon lines up with the 11 sp text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // contentDescription is null, so accessibility services announce only the text that
        // follows. The tint sets each row's colour.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(text = text, color = Color.White, fontSize = 11.sp)
    }
}

/**
 * The "Track" submenu. Tracks are listed highest index first, so the first item inserts an empty
 * track above the target one and the second one below it. Both dismiss the whole menu first.
 */
@Composable
fun TimelineAddLayerMenuTrackContent(
    onDismissMenu: () -> Unit,
    onTrackFirstItem: (() -> Unit)?,
    onTrackSecondItem: (() -> Unit)?
) {
    // With a null onTrackFirstItem, the safe call skips the action and a tap only closes the menu.
    DropdownMenuItem(
        text = { TimelineAddLayerMenuItemText(Icons.Default.KeyboardArrowUp, Color(0xFFFFCA28), "Track Above") },
        onClick = { onDismissMenu(); onTrackFirstItem?.invoke() },
        modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF2E2E2E)),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    )
    // This uses the other stripe colour, 242424, so the two track rows alternate like the other
    // menus.
    DropdownMenuItem(
        text = { TimelineAddLayerMenuItemText(Icons.Default.KeyboardArrowDown, Color(0xFFFFCA28), "Track Below") },
        onClick = { onDismissMenu(); onTrackSecondItem?.invoke() },
        modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFF242424)),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    )
}
