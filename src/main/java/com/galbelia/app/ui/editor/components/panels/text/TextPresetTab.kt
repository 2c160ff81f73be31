package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Preset tab of plain text layers. The panel hands it no callback, so it can change nothing and
 * shows only a notice; caption layers get their presets in "Cap Preset".
 */
@Composable
fun TextPresetTab() {
    TextTabNotice("No text presets yet.")
}

/** The notice a tab shows in place of controls that do not apply, in the tabs' box at 100.dp. */
@Composable
internal fun TextTabNotice(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(Color(0xFF18181F), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(message, color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
