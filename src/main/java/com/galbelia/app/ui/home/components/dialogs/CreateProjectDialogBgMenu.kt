/*
 * Fills a dropdown with fixed background choices; the caller owns both states, reading the pick
 * from selectedBgColorName and hiding the menu through showBgMenu.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dropdown menu content for picking the background color of a new project
@Composable
internal fun ColumnScope.CreateProjectDialogBgMenu(
    selectedBgColorName: MutableState<String>,
    showBgMenu: MutableState<Boolean>
) {
    // Each pick stores the label text itself, not an index, and closes the menu in the same click.
    listOf("Transparent", "Light Grey", "Dark Grey", "Black", "Green Screen").forEach { colorName ->
        DropdownMenuItem(
            text = { Text(colorName) },
            onClick = {
                selectedBgColorName.value = colorName
                showBgMenu.value = false
            }
        )
    }
}
