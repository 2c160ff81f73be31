package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn

/**
 * The wheel's change is added to the value passed in, then clamped to valueRange: value 95f,
 * change 10f, range 0f..100f sends 100f. A null stepValue uses 0.15f.
 */
@Composable
fun TextParameterRow(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    unit: String,
    onReset: () -> Unit,
    propName: String = "other",
    enabled: Boolean = false,
    stepValue: Float? = null
) {
    Row(modifier = Modifier.fillMaxWidth().height(32.dp).padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 88dp label on one ellipsized line makes every row's wheel start at the same
        // offset.
        Text(text = label, modifier = Modifier.width(88.dp).padding(end = 6.dp), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The wheel reports a delta; the new value is clamped to the allowed range
        ParameterDragWheel(value = value, propName = propName, onValueChange = { delta -> onValueChange((value + delta).coerceIn(valueRange)) }, false, modifier = Modifier.weight(1f), step = stepValue ?: 0.15f)
    }
}
