/*
 * Draws a compact copy button for a lazy list row: an icon stacked above a "Copy" label, where a
 * tap anywhere on it calls the onCopyClip callback given at construction.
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
import androidx.compose.material.icons.filled.ContentCopy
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

class CopyClipItem(private val onCopyClip: () -> Unit) {

    /**
     * An extension on LazyItemScope, so it can only be called inside a lazy list item's content.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Clip precedes clickable so the press ripple keeps the rounded corners, and padding
        // follows clickable so the padded margin is part of the touch target.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable(onClick = onCopyClip)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy",
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            // Sets a 2 dp gap between the 18 dp icon and the 10 sp label below it.
            Spacer(Modifier.height(2.dp))

            Text(
                text = "Copy",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
