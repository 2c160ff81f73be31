/*
 * Draws a full-width, clickable "Add Effect" button as the content of a lazy list item, after a
 * fixed gap. Clicking it calls the callback given to the constructor. The class keeps no state of
 * its own. Each composition reads only that callback and the current `AppSettings.accentColor`.
 * Because `invoke` extends `LazyItemScope`, it can only be called from inside a lazy list item
 * block.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

class AddEffectItemContent(
    private val onOpenEffectsLibrary: () -> Unit
) {
    /**
     * Declared as an operator extension, so a caller inside an item block can run the instance
     * like a function, for example `content()`.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Puts a 12dp spacer ahead of the button.
        Spacer(modifier = Modifier.height(12.dp))
        // The button is fixed at 38dp high. It has a dark fixed background and an accent border at
        // 40% alpha, both with 4dp rounded corners. `clickable` is the last modifier, so the whole
        // box takes the tap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(
                    Color(0xFF1E1E24), 
                    RoundedCornerShape(4.dp)
                )
                .border(
                    1.dp, 
                    AppSettings.accentColor.copy(alpha = 0.4f),
                    RoundedCornerShape(4.dp)
                )
                .clickable(onClick = onOpenEffectsLibrary),
            contentAlignment = Alignment.Center
        ) {
            // Centers the icon and label together inside the box.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 16dp white icon that matches the label's color.
                Icon(
                    Icons.Default.Add, 
                    contentDescription = "Add Effect", 
                    modifier = Modifier.size(16.dp), 
                    tint = Color.White
                )
                // Adds a 6dp gap between the icon and the text.
                Spacer(modifier = Modifier.width(6.dp))
                Text("Add Effect", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
