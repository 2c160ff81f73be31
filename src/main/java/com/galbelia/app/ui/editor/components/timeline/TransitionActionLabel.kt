/*
 * Renders the transition action button's bold label, reading the shared selected-type state so the
 * text follows the current selection.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Adds the action button label text. */
internal class TransitionActionLabel(
    private val selectedType: MutableState<Int>,
) {

    @Composable
    operator fun RowScope.invoke() {
        // A value of -1 selects the remove wording; every other value shows the apply wording.
        Text(
            if (selectedType.value == -1) "Remove Transition" else "Apply Transition",
            color = Color.Black,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
