/*
 * Renders one compact row of a plugin parameter list, and the lazy list calls the instance once
 * per item with that item's index. Each row reads its parameter from items and passes user actions
 * out through the stored callbacks. A tap selects the parameter, and the wheel sends clamped
 * values to onParamChange after onSaveToHistory runs at drag start. The reset button saves history
 * and then resets. A small dot marks a keyframe at the playhead for the selected layer.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * 插件管线单列参数条目渲染（紧凑单行）：名称、滚轮参数、数值、重置。
 */
internal class PluginParamItem(
    private val items: List<PluginParam>,
    private val selectedParam: PluginParam,
    private val onActivePluginPropertyChange: (PluginParam) -> Unit,
    private val onParamChange: (PluginParam, Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val onResetParam: (PluginParam) -> Unit,
    private val selectedLayerId: String?,
    private val layers: List<TimelineLayer>,
    private val currentTimeMs: Long,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val param = items[index]
        // Selection is matched by id, so only the row of the selected param
        // is highlighted.
        val isSelected = selectedParam.id == param.id
        // Keying remember on the callback and the param keeps the same lambda across
        // recompositions until either of them changes.
        val onSelect: () -> Unit = remember(onActivePluginPropertyChange, param) {
            { onActivePluginPropertyChange(param) }
        }
        val bg = if (isSelected) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent
        // Padding comes after clickable, so taps on the padded edge also select the row.
        Row(modifier = Modifier.fillMaxWidth().height(32.dp).background(bg, RoundedCornerShape(4.dp)).clickable(onClick = onSelect).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The name column has a fixed width, and SpaceBetween pushes the keyframe dot to its
            // right edge, while a long name is cut with an ellipsis.
            Row(modifier = Modifier.width(88.dp).padding(end = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = param.name, color = if (isSelected) Color.White else Color.Gray, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The dot appears only when hasKeyframeAtPlayhead returns true for the selected
                // layer, the layers, the current time and this param's id.
                if (hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, param.id)) {
                    Box(modifier = Modifier.size(5.dp).background(Color(0xFF00E5FF), CircleShape))
                }
            }
            // For example, with value 95, range 0..100 and a delta of 10, the value is clamped to
            // 100; coerceIn throws IllegalArgumentException if minVal is greater than maxVal.
            val range = param.minVal..param.maxVal
            // The wheel hands a change by; the new value stays within the range.
            val change: (Float) -> Unit = remember(param, onParamChange) {
                { delta: Float -> onParamChange(param, (param.value + delta).coerceIn(range)) }
            }
            // History is saved once when a drag starts, not on every value change.
            ParameterDragWheel(value = param.value, propName = param.id, valueRange = range, onValueChange = change, onDragStart = onSaveToHistory, modifier = Modifier.weight(1f).padding(horizontal = 4.dp), showCurve = false)
            // With unit "x", a value of 1.5 shows as "1.50x", formatted with the default locale's
            // decimal separator. Other units truncate toward zero, so 12.7 with "%" shows "12%".
            val displayValue = if (param.unit == "x") String.format("%.2fx", param.value) else "${param.value.toInt()}${param.unit}"
            // The value box has a fixed width, and its border turns to the accent color when the
            // row is selected.
            Box(modifier = Modifier.width(54.dp).height(20.dp).background(Color(0xFF131318), RoundedCornerShape(4.dp)).border(0.5.dp, if (isSelected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
                Text(text = displayValue, color = if (isSelected) Color(0xFF00E5FF) else Color(0xFF1976D2), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Spacer(Modifier.width(4.dp))
            // History is saved before the reset, so an undo can bring back the value the param had
            // before.
            val resetClick: () -> Unit = remember(onSaveToHistory, onResetParam, param) {
                {
                    onSaveToHistory()
                    onResetParam(param)
                }
            }
            // The 20dp box gives a larger tap target than the 12dp icon inside it.
            Box(modifier = Modifier.size(20.dp).clickable(onClick = resetClick), contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Default.RotateLeft, contentDescription = "Reset", modifier = Modifier.size(12.dp), tint = Color.Gray)
            }
        }
    }
}
