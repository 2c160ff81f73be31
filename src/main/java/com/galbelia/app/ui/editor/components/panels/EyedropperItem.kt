/*
 * Renders a one-row list entry with a caption and a small circular button that turns the white
 * balance eyedropper on or off. The composable keeps no state of its own: the caller passes the
 * current flag and gets the negated value through the callback. The caller must store that value
 * so the recomposed item shows the new look. Active styling takes the shared accent color from
 * AppSettings.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings

// Lazy list item: label plus a round toggle for the white balance eyedropper.
@Composable
internal fun LazyItemScope.EyedropperItem(
    isPickerActive: Boolean,
    onPickerActiveChanged: (Boolean) -> Unit
) {
    // Fixed 28dp height, with SpaceBetween pushing the caption to the left edge and the toggle to
    // the right.
    Row(
        modifier = Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "White Balance Eyedropper", color = Color.LightGray, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
        // Clipping before clickable keeps the press indication inside the circle. A tap while
        // inactive calls onPickerActiveChanged(true). When active, the fill is the accent at 20%
        // alpha and the border is the full accent; otherwise the fill is transparent with a 30%
        // gray border.
        Box(
            modifier = Modifier.size(24.dp).clip(CircleShape).background(if (isPickerActive) AppSettings.accentColor.copy(alpha = 0.2f) else Color.Transparent, CircleShape).border(1.dp, if (isPickerActive) AppSettings.accentColor else Color.Gray.copy(alpha = 0.3f), CircleShape).clickable { onPickerActiveChanged(!isPickerActive) },
            contentAlignment = Alignment.Center
        ) {
            // The tint follows the same flag. The 12dp icon centered in the 24dp circle leaves 6dp
            // on each side.
            Icon(imageVector = Icons.Default.Colorize, contentDescription = "Dropper Tool", modifier = Modifier.size(12.dp), tint = if (isPickerActive) AppSettings.accentColor else Color.White)
        }
    }
}
