package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings

@Suppress("DEPRECATION")
@Composable
internal fun LazyItemScope.FilterTabRow(
    activeTab: String,
    onTabChanged: (String) -> Unit
) {
    // Each name is both the visible label and the value compared with activeTab and passed to
    // onTabChanged, so renaming one changes which tab matches.
    val dynamicTabs = listOf("Adjustments", "Filters")
    
    Row(modifier = Modifier.fillMaxWidth().height(28.dp).background(Color(0xFF101018), RoundedCornerShape(6.dp)).border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(6.dp)).padding(2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // If activeTab matches no name, no tab is highlighted.
        dynamicTabs.forEach { tabName ->
            val isActive = activeTab == tabName
            // Inactive tabs keep a transparent background and border, so every tab keeps the same
            // size and the row does not shift when selection changes. Tapping the active tab still
            // calls onTabChanged.
            Box(modifier = Modifier.weight(1f).fillMaxHeight().background(if (isActive) Color(0xFF242434) else Color.Transparent, RoundedCornerShape(4.dp)).border(0.8.dp, if (isActive) Color(0xFF38384E) else Color.Transparent, RoundedCornerShape(4.dp)).clickable { onTabChanged(tabName) }, contentAlignment = Alignment.Center) {
                Text(text = tabName, color = if (isActive) AppSettings.accentColor else Color.Gray, fontSize = 10.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium, textAlign = TextAlign.Center)
            }
        }
    }
}
