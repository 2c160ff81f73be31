/*
 * Edits composition settings through one draft item that every field writes into. Width, height
 * and seconds instead go through three text buffers keyed to the draft's id, so those buffers
 * reset whenever another tab becomes the draft. The confirm button folds the buffers back into a
 * copy of the draft and hands that copy to onUpdate. The background swatch opens
 * BgPickerOverlayDialog as a second dialog on top, and its choice also writes into the draft.
 * SettingLabel, SettingField and SettingChips give the rows one shared look.
 */
package com.galbelia.app.ui.editor.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * Settings of the root composition and of each nested one, one tab per item. The tab of
 * initialActiveTabId opens first (the first item when no item has that id). "Apply" hands the
 * edited item of the shown tab to onUpdate; switching tabs drops unapplied edits.
 */
@Composable
fun CompositionSettingsDialog(
    items: List<CompositionSettingsItem>,
    initialActiveTabId: String,
    onDismiss: () -> Unit,
    onUpdate: (CompositionSettingsItem) -> Unit
) {
    // This remember has no key, so the draft is picked from items only once. If items changes
    // later, the draft keeps its old copy until a tab is picked again. items.first() throws on an
    // empty list, so items must hold at least one entry.
    var draft by remember { mutableStateOf(items.find { it.id == initialActiveTabId } ?: items.first()) }
    // Keyed on draft.id, this buffer is rebuilt from the new item when tabs switch, and that is
    // how unapplied width text is dropped. Editing the name, ratio or fps copies the draft with
    // the same id, so the buffer stays as typed.
    var widthText by remember(draft.id) { mutableStateOf(draft.width.toString()) }
    var heightText by remember(draft.id) { mutableStateOf(draft.height.toString()) }
    // Integer division keeps only whole seconds, so 2500 ms shows as "2". Apply compares against
    // this same text, so an untouched field keeps the full 2500 ms, while typing "3" stores 3000
    // and unreadable text keeps 2500.
    var secondsText by remember(draft.id) { mutableStateOf((draft.customDurationMs / 1000).toString()) }
    // This flag is not keyed, so the picker stays open across tab switches and its choice goes to
    // whichever item is the draft at that moment.
    var showBgPicker by remember { mutableStateOf(false) }

    // Apply calls only onUpdate, so the dialog stays shown unless the caller hides it. Width text
    // "abc" keeps draft.width, while "640" replaces it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E26),
        title = { Text("Composition Settings", color = Color.White, fontSize = 16.sp) },
        confirmButton = {
            TextButton(onClick = {
                // Unreadable numbers keep the values the item had.
                onUpdate(draft.copy(
                    width = widthText.toIntOrNull() ?: draft.width,
                    height = heightText.toIntOrNull() ?: draft.height,
                    customDurationMs = secondsText.takeIf { it != (draft.customDurationMs / 1000).toString() }
                        ?.toLongOrNull()?.times(1000) ?: draft.customDurationMs
                ))
            }) { Text("Apply", color = AppSettings.accentColor) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = Color.White) } },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The tab chips show only with more than one item. Picking one replaces the draft
                // with the stored item, which drops name, ratio, fps, colour and length edits on
                // the previous tab, and the id change resets the three buffers.
                if (items.size > 1) {
                    // The chip ids come from items, so the label lookup and the selection always
                    // find an item. With duplicate ids, both chips resolve to the first matching
                    // item.
                    SettingChips(items.map { it.id }, draft.id, label = { id -> items.first { it.id == id }.displayName }) { id ->
                        draft = items.first { it.id == id }
                    }
                }
                // The name, ratio, fps, background and length write straight into the draft,
                // unlike the three numeric fields, which go through text buffers.
                SettingField("Name", draft.name, KeyboardType.Text) { draft = draft.copy(name = it) }
                SettingLabel("Ratio")
                // Picking a ratio stores only its label; width and height are not changed here.
                SettingChips(listOf("16:9", "9:16", "1:1", "4:3", "21:9", "Custom"), draft.ratio) { draft = draft.copy(ratio = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The number keyboard only picks the soft keyboard layout, so any text can
                    // reach the buffer. Apply falls back to the stored size for text that does not
                    // parse.
                    Box(Modifier.weight(1f)) { SettingField("Width", widthText, KeyboardType.Number) { widthText = it } }
                    Box(Modifier.weight(1f)) { SettingField("Height", heightText, KeyboardType.Number) { heightText = it } }
                }
                SettingLabel("Frame Rate")
                // A chip is highlighted only when draft.fps equals its value, so a stored rate
                // such as 29 highlights none.
                SettingChips(listOf(24, 25, 30, 50, 60), draft.fps, label = { "$it fps" }) { draft = draft.copy(fps = it) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SettingLabel("Background")
                    // A transparent background is drawn as light gray so the swatch stays visible
                    // on the dark dialog.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(if (draft.bgColor == Color.Transparent) Color.LightGray else draft.bgColor, RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFF363645), RoundedCornerShape(4.dp))
                            .clickable { showBgPicker = true }
                    )
                }
                SettingLabel("Length")
                SettingChips(listOf("Footage", "Custom"), draft.lengthMode) { draft = draft.copy(lengthMode = it) }
                // The duration field shows only in Custom mode, but secondsText survives toggling,
                // and Apply reads it in either mode.
                if (draft.lengthMode == "Custom") {
                    SettingField("Duration (s)", secondsText, KeyboardType.Number) { secondsText = it }
                }
            }
        }
    )

    // The picker is composed after the AlertDialog so it appears above it. A pick updates only the
    // draft, so Apply is still needed to keep the colour.
    if (showBgPicker) {
        BgPickerOverlayDialog(
            currentBgColor = draft.bgColor,
            onDismiss = { showBgPicker = false },
            onColorSelected = { c ->
                draft = draft.copy(bgColor = c)
                showBgPicker = false
            }
        )
    }
}

@Composable
private fun SettingLabel(text: String) {
    Text(text, color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SettingField(label: String, value: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit) {
    // The text colours and border colours are shared by every field here, and the focused border
    // takes the app's accent colour.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = AppSettings.accentColor, unfocusedBorderColor = Color(0xFF363645)
        )
    )
}

// A row of choices; the selected one is drawn in the accent colour.
@Composable
private fun <T> SettingChips(options: List<T>, selected: T, label: (T) -> String = { it.toString() }, onSelect: (T) -> Unit) {
    // A chip counts as selected by equality with selected, so every chip equal to it is
    // highlighted. The row scrolls sideways when the chips overflow.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(options) { option ->
            val isSelected = option == selected
            Text(
                label(option),
                color = if (isSelected) Color.Black else Color.White,
                fontSize = 12.sp,
                modifier = Modifier
                    .background(if (isSelected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(12.dp))
                    .clickable { onSelect(option) }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }
}
