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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel

/**
 * One scrubber row of the transform and 3D panels, in the look of TransformControlItem: label with
 * keyframe marks (a dot when the property has keyframes, a filled diamond when one is at the
 * playhead), a drag wheel that reports deltas, the value with its unit and a reset button. Tapping
 * the row makes it the active property.
 *
 * The first eleven parameters take the positional calls; the callers name the same things in
 * several ways, so each later parameter is another name for one of them and defaults to it.
 * History is saved when a drag starts (saveToHistory is called before the change).
 */
@Composable
fun TransformStyleScrubberRow(
    label: String = "",
    value: Float = 0f,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    unit: String = "",
    isActive: Boolean = false,
    hasKeyframe: Boolean = false,
    hasKeyframeAtPlayhead: Boolean = false,
    onActivate: () -> Unit = {},
    onValueChange: (Float) -> Unit = {},
    onReset: () -> Unit = {},
    onSaveToHistory: () -> Unit = {},
    name: String = label,
    valueRange: ClosedFloatingPointRange<Float> = range,
    valueSuffix: String = unit,
    suffix: String = valueSuffix,
    isKeyed: Boolean = hasKeyframe,
    hasKeyframes: Boolean = isKeyed,
    hasAnyKeyframe: Boolean = hasKeyframes,
    showStopwatch: Boolean = hasAnyKeyframe,
    isKeyedAtPlayhead: Boolean = hasKeyframeAtPlayhead,
    isKeyframeAtPlayhead: Boolean = isKeyedAtPlayhead,
    keyframeAtPlayhead: Boolean = isKeyframeAtPlayhead,
    isStopwatchActive: Boolean = keyframeAtPlayhead,
    onActiveClick: () -> Unit = onActivate,
    onActivePropertyChange: () -> Unit = onActiveClick,
    onIncrement: (Float) -> Unit = onValueChange,
    onDrag: (Float) -> Unit = onIncrement,
    onUndoClick: () -> Unit = onReset,
    onDoubleTap: () -> Unit = onUndoClick,
    onValueChangeFinished: () -> Unit = onSaveToHistory,
    onGestureStart: () -> Unit = onValueChangeFinished,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(
                color = if (isActive) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .clickable { onActivePropertyChange() }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.width(96.dp).padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = name,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isActive) Color.White else Color.Gray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (isStopwatchActive) {
                Box(Modifier.size(6.dp).graphicsLayer { rotationZ = 45f }.background(Color(0xFF00E5FF)))
            } else if (showStopwatch) {
                Box(Modifier.size(5.dp).background(Color(0xFF00E5FF), CircleShape))
            }
        }
        ParameterDragWheel(
            value = value,
            propName = name,
            onValueChange = onDrag,
            showCurve = false,
            selected = isActive,
            onDragStart = onGestureStart,
            valueRange = valueRange,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp).semantics { contentDescription = "Scrub $name" }
        )
        Box(
            modifier = Modifier
                .width(54.dp)
                .height(20.dp)
                .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                .border(0.5.dp, if (isActive) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "${value.toInt()}$suffix",
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = if (isActive) Color(0xFF00E5FF) else Color(0xFF1976D2),
                maxLines = 1
            )
        }
        Spacer(Modifier.width(4.dp))
        Box(
            modifier = Modifier.size(20.dp).clickable { onDoubleTap() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.RotateLeft,
                contentDescription = "Reset $name",
                modifier = Modifier.size(13.dp),
                tint = if (isActive) Color.LightGray else Color.Gray
            )
        }
    }
}
