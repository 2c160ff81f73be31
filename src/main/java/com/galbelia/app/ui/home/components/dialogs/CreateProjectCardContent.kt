/*
 * Draws the new-project form entirely from values the caller passes, reports each change through a
 * setter and holds no state of its own. Five fixed ratio chips, three SettingDropdown boxes and
 * the Create button read those values. The background menu takes MutableState, so hoistedState
 * wraps a value and its setter into one whose writes call the setter. Create hands all five
 * choices to onConfirm at once and stays disabled until the name has a non-blank character.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

// The frame shapes drawn on the ratio chips, the same ratios the editor offers
private val ratioItems = listOf(
    RatioItem("16:9", 32.dp, 18.dp),
    RatioItem("9:16", 18.dp, 32.dp),
    RatioItem("1:1", 24.dp, 24.dp),
    RatioItem("4:3", 28.dp, 21.dp),
    RatioItem("21:9", 35.dp, 15.dp)
)

/**
 * The create-project form: name, ratio, resolution, fps and background. Every value comes from
 * CreateProjectDialog and every change goes back through its setter. Create is disabled while the
 * name is blank.
 */
@Composable
internal fun CreateProjectCardContent(
    name: String,
    selectedRatio: String,
    selectedResolution: String,
    showResMenu: Boolean,
    showFpsMenu: Boolean,
    selectedFps: Int,
    showBgMenu: Boolean,
    selectedBgColorName: String,
    onConfirm: (String, String, Int, String, String) -> Unit,
    onNameChange: (String) -> Unit,
    onRatioChange: (String) -> Unit,
    onResolutionChange: (String) -> Unit,
    onShowResMenuChange: (Boolean) -> Unit,
    onShowFpsMenuChange: (Boolean) -> Unit,
    onFpsChange: (Int) -> Unit,
    onShowBgMenuChange: (Boolean) -> Unit,
    onBgColorNameChange: (String) -> Unit
) {
    val accent = AppSettings.accentColor
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        Text("New Project", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            label = { Text("Project Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color(0xFF1E1E26), unfocusedContainerColor = Color(0xFF1E1E26), focusedBorderColor = accent, unfocusedBorderColor = Color(0xFF363645))
        )
        Spacer(modifier = Modifier.height(16.dp))

        Text("Aspect Ratio", color = Color.Gray, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // SpaceBetween spreads the five chips across the full row width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            ratioItems.forEach { item ->
                val selected = item.label == selectedRatio
                // A chip is selected only when its label equals selectedRatio exactly, so a ratio
                // outside ratioItems highlights none.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (selected) accent.copy(alpha = 0.15f) else Color.Transparent)
                        .clickable { onRatioChange(item.label) }
                        .padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A fixed 36dp slot keeps every label on one line even though the shapes range
                    // from 15dp to 32dp tall.
                    Box(modifier = Modifier.height(36.dp), contentAlignment = Alignment.Center) {
                        // The outline is drawn at the item's own size, 32 by 18dp for 16:9 and 18
                        // by 32dp for 9:16.
                        Box(
                            modifier = Modifier
                                .size(item.w, item.h)
                                .border(1.5.dp, if (selected) accent else Color.Gray, RoundedCornerShape(3.dp))
                        )
                    }
                    Text(item.label, color = if (selected) Color.White else Color.Gray, fontSize = 10.sp)
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each choice sets the value and then closes its menu; tapping outside only closes it.
            SettingDropdown("Resolution", selectedResolution, showResMenu, onShowResMenuChange) {
                listOf("4K", "1080p", "720p", "360p").forEach { res ->
                    DropdownMenuItem(text = { Text(res) }, onClick = { onResolutionChange(res); onShowResMenuChange(false) })
                }
            }
            // The fps Int is shown as text in the box.
            SettingDropdown("FPS", "$selectedFps", showFpsMenu, onShowFpsMenuChange) {
                listOf(24, 30, 60).forEach { fps ->
                    DropdownMenuItem(text = { Text("$fps") }, onClick = { onFpsChange(fps); onShowFpsMenuChange(false) })
                }
            }
            SettingDropdown("Background", selectedBgColorName, showBgMenu, onShowBgMenuChange) {
                // Anything the menu writes to either state goes straight to onBgColorNameChange or
                // onShowBgMenuChange; reads return the values passed into this composition.
                CreateProjectDialogBgMenu(
                    selectedBgColorName = hoistedState(selectedBgColorName, onBgColorNameChange),
                    showBgMenu = hoistedState(showBgMenu, onShowBgMenuChange)
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        // onConfirm gets fps before resolution, unlike this composable's parameter order: name,
        // ratio, fps, resolution, then background name. The name goes as typed, and a name of only
        // spaces counts as blank and keeps the button disabled.
        Button(
            onClick = { onConfirm(name, selectedRatio, selectedFps, selectedResolution, selectedBgColorName) },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent)
        ) {
            Text("Create", fontWeight = FontWeight.Bold)
        }
    }
}

// One labelled box that shows the chosen value and opens its menu on a tap
@Composable
private fun RowScope.SettingDropdown(
    label: String,
    value: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    menu: @Composable ColumnScope.() -> Unit
) {
    // Called from the Row above, so each of the three boxes gets an equal share of its width.
    Column(modifier = Modifier.weight(1f)) {
        Text(label, color = Color.Gray, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(6.dp))
        // The outer Box anchors the menu to the value box so it opens next to it.
        Box {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1E1E26))
                    .border(0.5.dp, Color(0xFF363645), RoundedCornerShape(6.dp))
                    .clickable { onExpandedChange(true) }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Long values are cut to one line.
                Text(value, color = Color.White, fontSize = 12.sp, maxLines = 1)
            }
            // A dismiss closes the menu through onExpandedChange(false); the caller's items become
            // the menu's column content.
            DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }, content = menu)
        }
    }
}

// A MutableState view of a hoisted value and its setter, for parts that take MutableState
internal fun <T> hoistedState(current: T, onChange: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    // Reads return the current value captured when the view was made, not the latest one, so a
    // write is seen only after the caller recomposes with the new value. For example, setting
    // value to false on hoistedState(showBgMenu, onShowBgMenuChange) calls
    // onShowBgMenuChange(false).
    override var value: T
        get() = current
        set(newValue) = onChange(newValue)
    override fun component1(): T = value
    // Destructuring gives the captured value and the setter itself, matching what value's getter
    // and setter do.
    override fun component2(): (T) -> Unit = onChange
}
