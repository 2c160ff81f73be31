/*
 * Draws a scrollable horizontal strip of transition presets, each a fixed-width tile with a
 * two-letter badge above the full name. Selection lives in the shared selectedType state: each
 * tile compares its id with it, so changing it elsewhere restyles the tiles on recomposition. Taps
 * go to a TransitionPresetClick handler given the tile id, that state and the three callbacks.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/** Adds the transition type picker row. */
internal class TransitionPresetsRow(
    private val selectedType: MutableState<Int>,
    private val onSaveToHistory: () -> Unit,
    private val onDelete: () -> Unit,
    private val onTypeChange: (Int) -> Unit,
    private val presets: List<Pair<String, Int>>,
) {

    /**
     * As a LazyItemScope extension it is called inside an item of an enclosing lazy list, nesting
     * this row as one item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each preset is a pair of display name and transition id; ids alone decide selection,
            // so two presets sharing an id would highlight together.
            items(presets) { preset ->
                val (name, tid) = preset
                val isSelected = selectedType.value == tid
                Column(
                    modifier = Modifier
                        .width(64.dp)
                        .clickable(
                            onClick = remember(selectedType, tid, onSaveToHistory, onDelete, onTypeChange) {
                                // Built inside remember keyed on the state, the id and all three
                                // callbacks, so a new handler is created only when one of those
                                // changes, not on each recomposition.
                                TransitionPresetClick(
                                    tid = tid,
                                    onSaveToHistory = onSaveToHistory,
                                    onDelete = onDelete,
                                    onTypeChange = onTypeChange,
                                    selectedType = selectedType,
                                )
                            },
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Selected tiles get a translucent accent fill with a thicker accent border;
                    // unselected ones use fixed dark fill and border colours.
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (isSelected) AppSettings.accentColor.copy(alpha = 0.2f) else Color(0xFF16161C),
                            )
                            .border(
                                if (isSelected) 1.5.dp else 1.dp,
                                if (isSelected) AppSettings.accentColor else Color(0xFF282834),
                                RoundedCornerShape(6.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Badge text is the first two characters upper-cased, e.g. "fade" gives
                        // "FA"; a one-character name shows just that character and an empty name
                        // leaves the badge blank.
                        Text(
                            name.take(2).uppercase(),
                            color = if (isSelected) Color.White else Color.Gray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // The full name is held to one line, so long names are cut off within the 64dp
                    // tile width.
                    Text(
                        name,
                        color = if (isSelected) Color.White else Color.Gray,
                        fontSize = 9.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
