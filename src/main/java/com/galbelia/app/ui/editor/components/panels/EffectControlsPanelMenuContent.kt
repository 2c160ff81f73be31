/*
 * Builds the items of the effect controls panel's menu: paste effect, paste effect settings, add
 * effect and clear all effects. Each item is a 34dp clickable row with an icon and a label. An
 * item whose condition fails is disabled and drawn gray. Every click handler first calls
 * setShowPanelMenu(false) to close the menu, then passes the action to the caller's callback. The
 * enabled state of each item comes from the active layer's effect list and the copied-effect
 * inputs.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

@Composable
internal fun EffectControlsPanelMenuContent(
    hasCopiedEffect: Boolean,
    activeLayer: TimelineLayer?,
    onPasteEffect: (Int) -> Unit,
    expandedEffectIndex: Int,
    copiedEffectName: String?,
    onPasteEffectSettings: (Int) -> Unit,
    onOpenEffectsLibrary: () -> Unit,
    onClearAllEffects: () -> Unit,
    setShowPanelMenu: (Boolean) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(vertical = 4.dp)
    ) {
        // The lambda is remembered per activeLayer and onPasteEffect, so it reads the current
        // layer's effect count when that layer changes.
        val onPasteClick = remember(activeLayer, onPasteEffect) {
            {
                setShowPanelMenu(false)
                // Computes the last effect index as the target. With 3 effects this is 2. A null
                // layer falls back to size 1, giving 0. An empty list gives -1, which maxOf clamps
                // to 0, so the callback never receives a negative index.
                val maxIdx = (activeLayer?.effects?.size ?: 1) - 1
                onPasteEffect(maxOf(0, maxIdx))
            }
        }
        // The row is disabled unless an effect has been copied. The text and icon colors follow
        // the same flag, so the disabled look matches the click state.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(34.dp).clickable(enabled = hasCopiedEffect, onClick = onPasteClick).padding(horizontal = 12.dp)
        ) {
            // The icon has no content description because the text label beside it names the
            // action.
            Icon(Icons.Filled.ContentPaste, null, tint = if (hasCopiedEffect) Color.White else Color.Gray, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Text("Paste Effect", color = if (hasCopiedEffect) Color.White else Color.Gray, fontSize = 11.5.sp)
        }

        // getOrNull yields null for any out-of-range index, including -1, so a missing layer or no
        // expanded effect leaves this null.
        val expandedEffect = activeLayer?.effects?.getOrNull(expandedEffectIndex)
        // Settings can be pasted only when a copied name exists and equals the entry at
        // expandedEffectIndex. A null copied name disables the item even if the entry is also
        // null.
        val canPasteSettings = copiedEffectName != null && copiedEffectName == expandedEffect
        val onPasteSettingsClick = remember(expandedEffectIndex, onPasteEffectSettings) {
            {
                setShowPanelMenu(false)
                // The -1 check keeps the callback from receiving the index that means nothing is
                // expanded. The menu still closes in that case.
                if (expandedEffectIndex != -1) onPasteEffectSettings(expandedEffectIndex)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(34.dp).clickable(enabled = canPasteSettings, onClick = onPasteSettingsClick).padding(horizontal = 12.dp)
        ) {
            Icon(Icons.Filled.Tune, null, tint = if (canPasteSettings) Color.White else Color.Gray, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Text("Paste Effect Settings", color = if (canPasteSettings) Color.White else Color.Gray, fontSize = 11.5.sp)
        }

        val onOpenLibraryClick = remember(onOpenEffectsLibrary) {
            {
                setShowPanelMenu(false)
                onOpenEffectsLibrary()
            }
        }
        // Adding an effect is always enabled, because it only opens the library and needs no layer
        // or copied effect.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(34.dp).clickable(onClick = onOpenLibraryClick).padding(horizontal = 12.dp)
        ) {
            Icon(Icons.Filled.Add, null, tint = AppSettings.accentColor, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Text("Add Effect", color = Color.White, fontSize = 11.5.sp)
        }

        // Comparing with true treats a null layer the same as an empty effect list, which disables
        // clearing.
        val hasEffects = activeLayer?.effects?.isNotEmpty() == true
        val onClearClick = remember(onClearAllEffects) {
            {
                setShowPanelMenu(false)
                onClearAllEffects()
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(34.dp).clickable(enabled = hasEffects, onClick = onClearClick).padding(horizontal = 12.dp)
        ) {
            // The icon and label use the same red when enabled, marking the destructive action,
            // and turn gray when there is nothing to clear.
            Icon(Icons.Filled.Delete, null, tint = if (hasEffects) Color(0xFFFF5252) else Color.Gray, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Text("Clear All Effects", color = if (hasEffects) Color(0xFFFF5252) else Color.Gray, fontSize = 11.5.sp)
        }
    }
}
