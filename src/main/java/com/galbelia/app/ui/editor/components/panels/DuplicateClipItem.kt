/*
 * Draws a compact duplicate button for a lazy list row: an icon above a "Duplicate" label, where a
 * tap anywhere on it invokes the onDuplicateClip callback supplied at construction.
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
import com.galbelia.app.data.AppSettings

class DuplicateClipItem(private val onDuplicateClip: () -> Unit) {

    /**
     * Being a LazyItemScope extension, it can only be called from inside a lazy list item's
     * content.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Clip comes before clickable so the ripple stays within the rounded shape, and padding
        // sits after clickable so the margin around the icon and text also reacts to taps.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable(onClick = onDuplicateClip)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon's tint comes from AppSettings.accentColor rather than a fixed color, while
            // the label below stays white.
            Icon(
                Icons.Default.ContentCopy,
                contentDescription = "Duplicate",
                modifier = Modifier.size(18.dp),
                tint = AppSettings.accentColor
            )

            Spacer(Modifier.height(2.dp))

            Text(
                "Duplicate",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
