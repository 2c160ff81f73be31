/*
 * Renders a labeled three-way segmented selector for the transition position inside a lazy list
 * item. The class holds a shared selected-key state and two callbacks. Invoking it draws
 * equal-width segments and highlights the one whose key equals the state. A tap runs the history
 * callback, writes the state, then calls the change callback, in that order.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings

// Lazy list item of the transition panel that lets the user pick the transition position.
class AlignmentItemContent(
    private val onSaveToHistory: () -> Unit,
    private val selectedAlignment: MutableState<Int>,
    private val onAlignmentChange: (Int) -> Unit
) {
    /**
     * Reading selectedAlignment.value here makes every segment recompose when the shared state
     * changes.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Transition Position",
                color = Color.Gray,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(start = 2.dp, bottom = 6.dp)
            )
            // Keys do not follow the on-screen order: left to right the segments carry 1, 0, 2, so
            // tapping the middle segment stores 0, not 1.
            val alignments = listOf("Left (Start)" to 1, "Middle (Center)" to 0, "Right (End)" to 2)
            // The 2.dp inner padding insets the segments so their own rounded highlight sits
            // inside the outer 6.dp border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(Color(0xFF101018), RoundedCornerShape(6.dp))
                    .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(6.dp))
                    .padding(2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Exactly one segment is highlighted only while the state holds 0, 1 or 2; any
                // other value leaves all three unselected.
                alignments.forEach { (label, key) ->
                    val isSelected = selectedAlignment.value == key
                    // weight(1f) on each of the three boxes splits the row width into equal thirds
                    // after the padding.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(
                                if (isSelected) Color(0xFF242434) else Color.Transparent,
                                RoundedCornerShape(4.dp)
                            )
                            .border(
                                0.8.dp,
                                if (isSelected) Color(0xFF38384E) else Color.Transparent,
                                RoundedCornerShape(4.dp)
                            )
                            .clickable {
                                // This runs before the state is written, so a snapshot taken here
                                // still sees the previous key; tapping the already selected
                                // segment still runs all three steps.
                                onSaveToHistory()
                                selectedAlignment.value = key
                                // The callback gets the same key after the state is updated, so
                                // anything reading selectedAlignment inside it already sees the
                                // new value.
                                onAlignmentChange(key)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected labels use the app accent color and bold weight, the others
                        // gray and medium.
                        Text(
                            text = label,
                            color = if (isSelected) AppSettings.accentColor else Color.Gray,
                            fontSize = 10.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
