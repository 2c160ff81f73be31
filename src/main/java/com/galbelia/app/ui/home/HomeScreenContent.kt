/*
 * Draws the home screen's body from ProjectStore.projects and AppSettings, and turns every tap
 * into a call on the caller's callbacks. HomeScreenContent lays out the header, the new-project
 * bar, the project count and a lazy list, giving each project a ProjectRow. ProjectRow holds only
 * its menu's open flag. Opening, rename and delete go back to the caller as the chosen item or its
 * name, while duplicate goes straight to ProjectStore.duplicateProject. The setters here only ever
 * pass true or an item, so the caller closes drawers and dialogs.
 */
package com.galbelia.app.ui.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ProjectItem
import com.galbelia.app.data.ProjectStore

/**
 * Home's body: the header with the two drawer buttons, the new-project button and the list of
 * ProjectStore.projects. The dialogs and drawers live in HomeScreen; this only opens them through
 * the on*Change setters.
 */
@Composable
fun HomeScreenContent(
    loggedIn: Boolean,
    context: Context,
    onProjectClick: (String) -> Unit,
    showLeftSidebar: Boolean,
    showRightSidebar: Boolean,
    authTab: String,
    showAuthDialog: Boolean,
    showCreateDialog: Boolean,
    renameItem: ProjectItem?,
    deleteItem: ProjectItem?,
    onShowLeftSidebarChange: (Boolean) -> Unit,
    onShowRightSidebarChange: (Boolean) -> Unit,
    onShowCreateDialogChange: (Boolean) -> Unit,
    onRenameItemChange: (ProjectItem?) -> Unit,
    onDeleteItemChange: (ProjectItem?) -> Unit
) {
    // Read once per composition and shared by the avatar tint, its border and the new-project bar,
    // so all three use the same accent.
    val accent = AppSettings.accentColor
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Header: account avatar (left drawer), title, settings (right drawer)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before background, border and clickable, so the tint and the tap ripple
            // both stay inside the 36dp circle; putting it after them would draw a square.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.2f))
                    .border(1.dp, accent.copy(alpha = 0.5f), CircleShape)
                    .clickable { onShowLeftSidebarChange(true) },
                contentAlignment = Alignment.Center
            ) {
                // A signed-in user sees their initials, a guest the person icon.
                if (loggedIn) {
                    // Initials come straight from AppSettings, drawn white at 12sp bold inside the
                    // 36dp circle.
                    Text(AppSettings.userInitials, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else {
                    Icon(Icons.Default.Person, contentDescription = "Account", tint = accent, modifier = Modifier.size(18.dp))
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the title column all the width left after the avatar and spacer,
            // which pushes the settings button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("GalbeLia", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Your projects", color = Color.Gray, fontSize = 11.sp)
            }
            IconButton(onClick = { onShowRightSidebarChange(true) }) {
                Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White)
            }
        }

        // New project: opens the create dialog, then the media picker
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accent)
                .clickable { onShowCreateDialogChange(true) },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
            Spacer(modifier = Modifier.width(8.dp))
            Text("New Project", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        // The count and the list below read the same ProjectStore.projects, so the number matches
        // the rows shown.
        Text(
            text = "Projects (${ProjectStore.projects.size})",
            color = Color.Gray,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)
        )

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Open and duplicate address a project by its name, while rename and delete hand up
            // the whole ProjectItem.
            items(ProjectStore.projects) { item ->
                ProjectRow(
                    item = item,
                    onClick = { onProjectClick(item.name) },
                    onRename = { onRenameItemChange(item) },
                    onDuplicate = { ProjectStore.duplicateProject(item.name) },
                    onDelete = { onDeleteItemChange(item) }
                )
            }
        }
    }
}

/**
 * One project card: a thumbnail in the project's ratio, its name, ratio and duration, its age or a
 * Template tag, and an options menu whose open flag is the only state held here.
 */
@Composable
private fun ProjectRow(
    item: ProjectItem,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit
) {
    // Remembered per row, so opening one row's menu leaves the others closed.
    var showMenu by remember { mutableStateOf(false) }
    // "16:9" gives 1.78; anything that does not parse as "w:h" is drawn as 16:9.
    val aspect = item.ratio.split(":").mapNotNull { it.toFloatOrNull() }
        .takeIf { it.size == 2 && it[1] > 0f }?.let { it[0] / it[1] } ?: (16f / 9f)

    // clip comes before background and clickable, so the ripple keeps the rounded corners. The
    // inner padding comes last, so the whole card, padding included, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF131318))
            .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail: the project's frame shape on the transparent-background checkerboard
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // Landscape shapes fill the 56dp width and take their height from the ratio, and
            // portrait ones fix the 56dp height. "16:9" gives 56 by 31.5dp, "9:16" gives 31.5 by
            // 56dp and "1:1" the full square. A ratio that fails to parse, such as "16:0", falls
            // back to 16:9.
            Box(
                modifier = Modifier
                    .then(if (aspect >= 1f) Modifier.fillMaxWidth() else Modifier.height(56.dp))
                    .aspectRatio(aspect)
                    .clip(RoundedCornerShape(4.dp))
                    .checkerboardBackground()
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The weighted text column takes the space between thumbnail and menu button; a long name
        // is cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${item.ratio} · ${item.duration}", color = Color.Gray, fontSize = 11.sp)
            // Templates show the Template tag in place of their age.
            Text(if (item.isTemplate) "Template" else item.timeAgo, color = Color.Gray.copy(alpha = 0.7f), fontSize = 10.sp)
        }
        // The Box anchors the dropdown to the menu button so it opens beside it.
        Box {
            IconButton(onClick = { showMenu = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Options for ${item.name}", tint = Color.Gray)
            }
            // Every item closes the menu before running its action, so the menu does not stay open
            // behind whatever the action shows; a tap outside only closes it.
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                DropdownMenuItem(text = { Text("Rename") }, onClick = { showMenu = false; onRename() })
                DropdownMenuItem(text = { Text("Duplicate") }, onClick = { showMenu = false; onDuplicate() })
                DropdownMenuItem(text = { Text("Delete") }, onClick = { showMenu = false; onDelete() })
            }
        }
    }
}
