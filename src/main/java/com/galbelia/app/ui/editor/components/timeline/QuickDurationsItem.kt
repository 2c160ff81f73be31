/*
 * Renders a labelled horizontal strip of fixed preset durations, in milliseconds, inside a lazy
 * list item, and highlights the chip whose value equals the shared selectedDuration state. A tap
 * calls onSaveToHistory first, then writes the new value into that state, then reports it through
 * onDurationChange. The selected chip's colors come from AppSettings.accentColor.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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

// Preset transition durations shown as a row of selectable chips.
@Composable
internal fun LazyItemScope.QuickDurationsItem(
    selectedDuration: MutableState<Long>,
    onSaveToHistory: () -> Unit,
    onDurationChange: (Long) -> Unit,
) {
  Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), content = {
    Text(
      "Quick Durations",
      color = Color.Gray,
      fontSize = 10.sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(
          start = 2.dp,
          bottom = 6.dp),
    )
    val quickDurations: List<Pair<Long, String>> = listOf<Pair<Long, String>>(200L to "0.2s",
        500L to "0.5s",
        1000L to "1.0s",
        1500L to "1.5s", 2000L to "2.0s", 3000L to "3.0s")
    LazyRow(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Each pair splits into the millisecond value and its display label. Selection is exact
      // equality, so a duration such as 750 set elsewhere highlights no chip.
      items(quickDurations) { (timeMs, label) ->
        val isSelected: Boolean =
            selectedDuration.value == timeMs
        // The selected chip is filled with the accent color at 20% alpha and gets a full accent
        // border, while the others use fixed dark fill and border colors.
        val chipColor: Color =
            if (isSelected) { AppSettings.accentColor.copy(alpha = 0.2f) } else { Color(0xFF16161C) }
        val borderColor: Color =
            if (isSelected) { AppSettings.accentColor } else { Color(0xFF282834) }
        // onSaveToHistory runs before the state is overwritten, so anything it reads from
        // selectedDuration still sees the previous value.
        Box(modifier = Modifier.width(52.dp).height(28.dp).background(chipColor, RoundedCornerShape(4.dp)).border(1.dp, borderColor, RoundedCornerShape(4.dp)).clickable { onSaveToHistory()
            selectedDuration.value = timeMs
            // Tapping the chip that is already selected still runs all three steps with the same
            // value.
            onDurationChange(timeMs) }, contentAlignment = Alignment.Center, content = {
          Text(
            label,
            color = if (isSelected) { Color.White } else { Color.Gray },
            fontSize = 11.sp,
            fontWeight = if (isSelected) { FontWeight.Bold } else { FontWeight.Medium },
          )
        })
      }
    }
  })
}
