/*
 * Draws one editor tool as a 16 dp icon above an 8 sp label in a centered column, with both tinted
 * by the same color, which defaults to light gray.
 */
package com.galbelia.app.ui.editor.components.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EditorToolItem(
    icon: ImageVector,
    label: String,
    color: Color = Color.LightGray,
    onClick: () -> Unit = {}
) {
    // The click handler sits on the whole column, so both the icon and the label respond to taps.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description, so screen readers announce the same
        // text shown beneath it.
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = color)
        Text(text = label, color = color, fontSize = 8.sp)
    }
}
