package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tab bar shown at the top of the timeline panel.
 *
 * Renders one tab per open composition, plus a layout-mode toggle button at
 * the trailing edge whose label reflects the current [TimelineViewMode].
 *
 * @param openTabs                IDs of all currently open tabs. The root tab always has the
 *                                key "root".
 * @param activeTabId             The ID of the currently focused tab.
 * @param openTabNames            Mapping from pre-composition tab ID to its display name.
 *                                The root tab's name comes from [rootCompositionName].
 * @param rootCompositionName     Display name for the root (main) composition tab.
 * @param viewMode                Current layout mode — drives the toggle button label.
 * @param onTabSelect             Called when the user clicks a tab to activate it.
 * @param onTabClose              Called when the user clicks the ✕ button on a non-root tab.
 * @param onViewModeToggle        Called when user taps the layout toggle button.
 */
@Composable
fun TimelineTabsBar(
    openTabs: List<String>,
    activeTabId: String,
    openTabNames: Map<String, String>,
    rootCompositionName: String,
    viewMode: TimelineViewMode,
    onTabSelect: (String) -> Unit,
    onTabClose: (String) -> Unit,
    onViewModeToggle: () -> Unit
) {
    // The tab strip has weight 1f, so the toggle button is measured at its natural width first.
    // The tabs then scroll within whatever width remains.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(Color(0xFF1E1E1E))
            // Bottom border
            .drawBehind {
                // Half the stroke is drawn on each side of the line, so raising the line by half
                // the stroke keeps the whole line inside the bar. For example, a 1px stroke on a
                // 30px-high bar is drawn at y = 29.5.
                val strokeWidth = 0.5.dp.toPx()
                drawLine(
                    color = Color(0xFF2A2A2A),
                    start = Offset(0f, size.height - strokeWidth / 2),
                    end = Offset(size.width, size.height - strokeWidth / 2),
                    strokeWidth = strokeWidth
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Scrollable tabs region
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tabs are drawn in list order, with no key. A duplicated ID is drawn as two tabs, and
            // both are highlighted when that ID is active.
            openTabs.forEach { tabId ->
                val tabName = if (tabId == "root") {
                    rootCompositionName
                } else {
                    // The root tab never reads this map. Any other ID missing from the map is
                    // shown as "Composition".
                    openTabNames[tabId] ?: "Composition"
                }

                // Tabs are matched by ID only. If activeTabId is not in openTabs, no tab is
                // highlighted.
                val isActive = tabId == activeTabId

                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(if (isActive) Color(0xFF121212) else Color.Transparent)
                        .clickable { onTabSelect(tabId) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has no content description because the tab name next to it already
                    // describes the tab.
                    Icon(
                        imageVector = if (tabId == "root")
                            Icons.Default.Movie else Icons.Default.FolderOpen,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = if (isActive) Color(0xFFB388FF) else Color.Gray
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = tabName,
                        color = if (isActive) Color.White else Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
                    )

                    // Close button for child tabs
                    if (tabId != "root") {
                        Spacer(modifier = Modifier.width(8.dp))
                        // This nested clickable takes the tap on the ✕ first, so closing a tab
                        // calls only onTabClose and does not also select the tab. The tap area is
                        // this 10dp box, not the 6dp icon inside it.
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clickable { onTabClose(tabId) },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close Tab",
                                modifier = Modifier.size(6.dp),
                                tint = Color.Gray
                            )
                        }
                    }
                }
                // A divider follows every tab, including the last one.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(Color(0xFF2A2A2A))
                )
            }
        }

        // Layout toggle button — stays pinned to trailing edge
        Row(
            modifier = Modifier
                .padding(end = 4.dp)
                .clickable { onViewModeToggle() }
                .background(
                    color = Color(0xFF7C4DFF).copy(alpha = 0.15f),
                    shape = RoundedCornerShape(3.dp)
                )
                .border(
                    width = 0.5.dp,
                    color = Color(0xFF7C4DFF).copy(alpha = 0.4f),
                    shape = RoundedCornerShape(3.dp)
                )
                .padding(horizontal = 6.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Menu,
                contentDescription = "Switch Layout",
                modifier = Modifier.size(10.dp),
                tint = Color(0xFFB388FF)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Every mode other than TRACK_VIEW shows "Layer".
            Text(
                text = if (viewMode == TimelineViewMode.TRACK_VIEW) "Track" else "Layer",
                color = Color(0xFFB388FF),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
