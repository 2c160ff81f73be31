/*
 * Draws a compact paste button for a lazy list row whose look depends on hasCopiedClip: an icon
 * and a "Paste" label share one tint, and a tap calls onPasteClip.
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
import androidx.compose.material.icons.filled.ContentPaste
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
 * Both values are fixed at construction, so showing that a clip has newly been copied means
 * building a new PasteClipItem.
 */
class PasteClipItem(private val onPasteClip: () -> Unit, private val hasCopiedClip: Boolean) {

    @Composable
    fun LazyItemScope.Content() {
        // Chooses a tint and label weight as a pair: with hasCopiedClip true the icon and text get
        // the fixed color and bold weight, otherwise gray with medium weight.
        val (tintColor, fontWeight) = if (hasCopiedClip) {
            Color(0xFFFFD600) to FontWeight.Bold
        } else {
            Color.Gray to FontWeight.Medium
        }

        // The click handler is attached in both states, so onPasteClip fires even when
        // hasCopiedClip is false; only the styling differs.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable(onClick = onPasteClip)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Default.ContentPaste,
                contentDescription = "Paste",
                modifier = Modifier.size(18.dp),
                tint = tintColor
            )

            Spacer(Modifier.height(2.dp))

            Text(
                "Paste",
                color = tintColor,
                fontSize = 10.sp,
                fontWeight = fontWeight
            )
        }
    }
}
