/*
 * Draws a small tappable column with a red delete icon above a red label, and calls the stored
 * callback on each tap. The callback is the class's only state and is fixed at construction, so
 * every invocation of the composable triggers the same action.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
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

/**
 * The delete entry of the clip actions, drawn inside a lazy list item; the scope argument is not
 * used.
 */
class DeleteSelectedLayerButton(
    private val onDeleteSelectedLayer: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Clipping comes before clickable so the press ripple is cut to the 4 dp rounded corners,
        // and padding comes after clickable so the padded area also reacts to taps.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable { onDeleteSelectedLayer() }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Icon and label use the same red, so a colour change must be made in both places.
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFFF5252)
            )
            Spacer(modifier = Modifier.height(2.dp))
            // At 10 sp the label stays compact under the 18 dp icon.
            Text(
                text = "Delete",
                fontSize = 10.sp,
                color = Color(0xFFFF5252),
                fontWeight = FontWeight.Medium
            )
        }
    }
}
