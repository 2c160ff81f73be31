/*
 * Renders a spacer and a full-width, accent-coloured button inside a lazy list item. Clicking it
 * records history first, then sends the current type, alignment, duration and points to onApply.
 * The label is built from TransitionActionLabel with selectedType.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galbelia.app.data.AppSettings

/**
 * The four state holders are read when the button is clicked, not when it is composed, so onApply
 * gets whatever values they hold at that moment.
 */
class ApplyButtonItem(
    private val onSaveToHistory: () -> Unit,
    private val onApply: (Int, Int, Long, List<String>) -> Unit,
    private val selectedType: MutableState<Int>,
    private val selectedAlignment: MutableState<Int>,
    private val selectedDuration: MutableState<Long>,
    private val selectedPoints: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(12.dp))
        // History is saved before onApply runs, so it records the state from before the apply.
        // toList passes a new list, so later edits to selectedPoints do not change what onApply
        // received.
        Button(
            onClick = {
                onSaveToHistory()
                onApply(selectedType.value, selectedAlignment.value, selectedDuration.value, selectedPoints.toList())
            },
            modifier = Modifier.fillMaxWidth().height(34.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppSettings.accentColor
            ),
            shape = RoundedCornerShape(6.dp),
            content = { with(TransitionActionLabel(selectedType)) { invoke() } },
        )
    }
}
