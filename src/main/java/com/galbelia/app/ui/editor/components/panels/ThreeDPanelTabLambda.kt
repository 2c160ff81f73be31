/*
 * Draws a horizontal strip of tab buttons, one per string in tabs, and writes the name of a tapped
 * tab into the shared selectedTab state. The caller owns selectedTab, and each recomposition reads
 * it to decide which tab gets the highlighted background, border and bold accent label.
 * isCameraSelected decides which tabs are disabled, dimmed and marked with a lock icon.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ThreeDPanelTabLambda(
    private val tabs: List<String>,
    private val isCameraSelected: Boolean,
    private val selectedTab: MutableState<String>,
    private val accent: Color
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 28 dp strip with 2 dp padding on each side leaves 24 dp of height for each tab;
        // SpaceBetween adds no gaps because the weighted children take the whole width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .background(Color(0xFF101018), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(6.dp))
                .padding(2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Tabs are matched by their display string, so a duplicate entry in tabs would
            // highlight both copies, and a selectedTab value missing from the list highlights
            // none.
            tabs.forEach { tab ->
                val active = selectedTab.value == tab
                // "Camera" is locked until a camera is selected; "Angle & Depth" is locked while one is
                val locked = (tab == "Camera" && !isCameraSelected) || (tab == "Angle & Depth" && isCameraSelected)

                // weight(1f) gives each tab an equal share, e.g. three tabs in a row 300 dp wide
                // get about 98.7 dp each after the 2 dp padding on both sides. A locked tab
                // ignores taps, but if it is already selected it stays highlighted, because
                // locking never rewrites selectedTab.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            if (active) Color(0xFF242434) else Color.Transparent,
                            RoundedCornerShape(4.dp)
                        )
                        .border(
                            0.8.dp,
                            if (active) Color(0xFF38384E) else Color.Transparent,
                            RoundedCornerShape(4.dp)
                        )
                        .clickable(enabled = !locked) { selectedTab.value = tab },
                    contentAlignment = Alignment.Center
                ) {
                    // Locked takes precedence over active: a selected "Camera" tab with no camera
                    // selected is drawn in faded gray rather than the accent colour, though it
                    // keeps the active background fill.
                    Text(
                        text = tab,
                        color = if (locked) Color.Gray.copy(alpha = 0.25f)
                               else if (active) accent else Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                    // The lock icon is a second child of the centred Box, so it is drawn in the
                    // same centred spot on top of the label rather than beside it.
                    if (locked) {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = "Locked",
                            modifier = Modifier.size(13.dp),
                            tint = Color(0xFFA0A0B4)
                        )
                    }
                }
            }
        }
    }
}
