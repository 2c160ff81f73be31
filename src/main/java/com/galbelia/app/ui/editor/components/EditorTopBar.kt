/*
 * Renders the editor's top app bar with the composition name as title, a back button, undo and
 * redo, a preview-quality chip, an export button and an overflow menu. The bar keeps no state of
 * its own: each control reads or writes flags and stacks on the shared EditorScreenState, and
 * other composables that observe those flags open the matching panels or dialogs. Back saves the
 * project before flagging exit and navigating away. Export closes panels and pauses playback, in
 * both the state and NativeEngine, before handing control to the caller. The overflow menu's
 * entries are built by a separate composable that gets the same state object.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.EditorScreenState

/**
 * Opt-in is needed because TopAppBar is experimental in Material3. onExportClick defaults to a
 * no-op, so the export button still closes panels and pauses playback when the caller passes
 * nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorTopBar(
    s: EditorScreenState,
    currentCompositionDisplayName: String,
    onBack: () -> Unit,
    saveProjectState: () -> Unit,
    onExportClick: () -> Unit = {}
) {
    // The back action calls saveProjectState first, then sets isExitingState, then calls onBack.
    // Moving onBack earlier would navigate away before the save is requested.
    TopAppBar(
        title = {
            Text(
                currentCompositionDisplayName,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color.White, fontWeight = FontWeight.Bold
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        navigationIcon = {
            IconButton(onClick = {
                saveProjectState()
                s.isExitingState.value = true
                onBack()
            }) {
                Icon(Icons.Default.ArrowBack, "Back", tint = Color.White, modifier = Modifier.size(20.dp))
            }
        },
        actions = {
            // Undo - disabled styling jika stack kosong
            val canUndo = s.undoStack.isNotEmpty()
            IconButton(
                onClick = { s.undo() },
                modifier = Modifier.size(28.dp),
                enabled = canUndo
            ) {
                // The tint is set by hand to 25% alpha when disabled, because an explicit tint
                // overrides the dimmed content color that a disabled IconButton would otherwise
                // give.
                Icon(
                    Icons.AutoMirrored.Filled.Undo, "Undo",
                    tint = if (canUndo) Color.White else Color.White.copy(alpha = 0.25f),
                    modifier = Modifier.size(18.dp)
                )
            }
            Spacer(Modifier.width(4.dp))
            // Redo - disabled styling jika stack kosong
            val canRedo = s.redoStack.isNotEmpty()
            IconButton(
                onClick = { s.redo() },
                modifier = Modifier.size(28.dp),
                enabled = canRedo
            ) {
                // canRedo is read once per composition and feeds both enabled and the tint, so the
                // redo button's look and behavior always agree, just as for undo.
                Icon(
                    Icons.AutoMirrored.Filled.Redo, "Redo",
                    tint = if (canRedo) Color.White else Color.White.copy(alpha = 0.25f),
                    modifier = Modifier.size(18.dp)
                )
            }
            // Resolution quality label
            val previewValue = s.previewQualityState.value
            val previewLabel = when {
                // Thresholds are inclusive and checked in order, so each value gets the first band
                // it fits. For example 0.3 gives 360p, 0.5 gives 540p, 0.85 gives 720p and 0.9
                // gives 1080p. Any value at or below zero falls into 360p, and any value above
                // 0.85 gives 1080p.
                previewValue <= 0.3f -> "360p"
                previewValue <= 0.6f -> "540p"
                previewValue <= 0.85f -> "720p"
                else -> "1080p"
            }
            
            Surface(
                onClick = { s.showPreviewSettingsState.value = true },
                modifier = Modifier.height(26.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFF1E1E26),
                border = BorderStroke(0.5.dp, Color(0xFF2E2E38))
            ) {
                // The chip only shows the current quality band. Tapping it sets
                // showPreviewSettingsState, and changing the quality is left to whatever observes
                // that flag.
                Text(
                    text = previewLabel,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = 9.sp
                    ),
                    color = Color(0xFF999AB8),
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
            }
            Spacer(Modifier.width(6.dp))

            Button(
                onClick = {
                    s.closeAllPanels()
                    s.isPlayingState.value = false
                    NativeEngine.pause()
                    onExportClick()
                },
                modifier = Modifier.height(26.dp),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppSettings.accentColor
                ),
                contentPadding = PaddingValues(horizontal = 10.dp)
            ) {
                // The export button shows only an icon, with "Export" as its content description.
                // Its click closes all panels and stops playback before onExportClick, so export
                // always starts with no panel open and the engine paused.
                Icon(
                    Icons.Default.Upload, "Export",
                    Modifier.size(13.dp),
                    tint = Color.White
                )
            }
            Spacer(Modifier.width(4.dp))
            Box {
                // The Box wraps the button and the menu together so the DropdownMenu is anchored
                // to this overflow button.
                IconButton(
                    onClick = { s.showMoreMenuState.value = true },
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        Icons.Default.MoreVert, "More",
                        tint = Color(0xFF999AB8),
                        modifier = Modifier.size(18.dp)
                    )
                }
                // Whether the menu is open depends only on showMoreMenuState: the button sets it
                // true, and dismissing or any entry sets it false.
                DropdownMenu(
                    expanded = s.showMoreMenuState.value,
                    onDismissRequest = { s.showMoreMenuState.value = false },
                    modifier = Modifier.background(Color(0xFF1E1E26)).width(180.dp)
                ) {
                    EditorTopBarMoreMenuContent(s)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF131318))
    )
}

/**
 * The more menu: the composition settings and background pickers, and the safe-margin guides over
 * the preview. Each entry closes the menu.
 */
@Composable
fun EditorTopBarMoreMenuContent(s: EditorScreenState) {
    // Opening the composition panel is left to whatever composable observes
    // showCompositionPanelState.
    DropdownMenuItem(
        text = { Text("Composition Settings", color = Color.White, fontSize = 13.sp) },
        onClick = {
            s.showMoreMenuState.value = false
            s.showCompositionPanelState.value = true
        }
    )
    // Showing the picker is likewise left to whatever observes showBgPickerState.
    DropdownMenuItem(
        text = { Text("Background Color", color = Color.White, fontSize = 13.sp) },
        onClick = {
            s.showMoreMenuState.value = false
            s.showBgPickerState.value = true
        }
    )
    // The label reads showSafeMargins at composition and names the opposite action. For example,
    // when it is false the entry reads "Show Safe Margins", and clicking sets it to true.
    DropdownMenuItem(
        text = {
            Text(
                if (s.showSafeMargins) "Hide Safe Margins" else "Show Safe Margins",
                color = Color.White, fontSize = 13.sp
            )
        },
        onClick = {
            s.showMoreMenuState.value = false
            s.showSafeMargins = !s.showSafeMargins
        }
    )
}
