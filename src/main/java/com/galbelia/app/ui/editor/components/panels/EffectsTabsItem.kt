/*
 * Draws a horizontally scrolling strip of category tabs inside a lazy list item and highlights the
 * category that equals the shared activeTab state. The caller owns that MutableState. Tapping a
 * tab writes its name there, and because each tab reads the state while composing, the change
 * recomposes the strip so the highlight moves. Nothing is returned; other code reads activeTab to
 * decide what to show.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * This order is the tab order, and selection matches by exact string, so an activeTab value not in
 * this list highlights no tab.
 */
internal val effectCategories = listOf("Distort & Warp", "Blur & Sharpen", "Shakes", "Glitch", "Opacity/Visibility", "Light & Leaks", "Stylize & Texture", "Sapphire Shakes")

// Row of effect category tabs; clicking a tab makes it the active one.
class EffectsTabsItem(private val activeTab: MutableState<String>) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The 28dp height fits the 24dp tabs plus 2dp padding above and below: 24 + 2 + 2 = 28.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .background(Color(0xFF101018), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(6.dp))
                .padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            items(effectCategories) { cat ->
                val isSelected = activeTab.value == cat
                Box(
                    modifier = Modifier
                        .height(24.dp)
                        .background(if (isSelected) Color(0xFF242434) else Color.Transparent, RoundedCornerShape(4.dp))
                        .border(0.8.dp, if (isSelected) Color(0xFF38384E) else Color.Transparent, RoundedCornerShape(4.dp))
                        .clickable { activeTab.value = cat }
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(cat, color = if (isSelected) AppSettings.accentColor else Color.Gray, fontSize = 10.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}
