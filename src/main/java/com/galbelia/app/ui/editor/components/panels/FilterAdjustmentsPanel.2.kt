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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import kotlin.ranges.ClosedFloatingPointRange

// A filter adjustment row with a label, a drag wheel for the value,
// a value badge and a reset button.
@Composable
private fun FilterScrubberRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    isActive: Boolean,
    isChanged: Boolean = false,
    isLinked: Boolean = false,
    onLabelClick: () -> Unit,
    onValueChange: (Float) -> Unit,
    onReset: () -> Unit,
    onDragFinished: (() -> Unit)? = null
) {
    // Background and clickable come before padding, so the highlight and the tap area both cover
    // the 4dp edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(if (isActive) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable(onClick = onLabelClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.width(88.dp).padding(end = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // A weight with fill = false lets a long label shrink and ellipsize inside the 88dp
            // column, so the marker dot stays visible.
            Text(text = label, color = if (isActive) Color.White else Color.Gray, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            // Changed and linked share one marker, so the dot alone does not tell them apart.
            if (isChanged || isLinked) { Spacer(modifier = Modifier.width(4.dp)); Box(modifier = Modifier.size(5.dp).background(Color(0xFF00E5FF), CircleShape)) }
        }
        // The wheel takes whatever width is left after the fixed 88dp label, 54dp badge, 4dp gap
        // and 20dp reset button.
        ParameterDragWheel(value, label, onValueChange, false, false, onDragFinished, range = range, modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
        // The badge rounds to a whole number with no decimals and appends the unit, so a value of
        // 12.5 with unit "%" reads "13%".
        Box(
            modifier = Modifier.width(54.dp).height(20.dp).background(Color(0xFF131318), RoundedCornerShape(4.dp)).border(0.5.dp, if (isActive) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) { Text(String.format("%.0f%s", value, unit), color = Color(if (isActive) 0xFF00E5FF else 0xFF1976D2), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
        Spacer(modifier = Modifier.width(4.dp))
        // The reset box has its own clickable, so a tap here calls onReset instead of
        // onLabelClick.
        Box(modifier = Modifier.size(20.dp).clickable(onClick = onReset), contentAlignment = Alignment.Center) { Icon(Icons.Default.RotateLeft, contentDescription = "Reset $label", tint = if (isActive) Color.LightGray else Color.Gray, modifier = Modifier.size(13.dp)) }
    }
}
