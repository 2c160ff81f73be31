/*
 * Supplies the icon and label for a connect button, and the label shows how many clips will be
 * connected. It extends `RowScope`, so the caller's row sets the layout and this code only emits
 * the children.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Content of the connect button.
 *
 * @param targetClips List of clips to connect.
 */
class ConnectButtonContent(
    private val targetClips: List<TimelineLayer>
) {
    /**
     * Must be called inside a Row-shaped content lambda, such as a button's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // No content description is given, because the text beside the icon already names the
        // action.
        Icon(Icons.Default.Link, null, Modifier.size(12.dp), tint = Color.White)
        Spacer(Modifier.width(4.dp))
        // With 3 target clips the label reads "Connect All (3)". With 1 clip, or with none, it
        // reads just "Connect".
        Text(if (targetClips.size > 1) "Connect All (${targetClips.size})" else "Connect", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}
