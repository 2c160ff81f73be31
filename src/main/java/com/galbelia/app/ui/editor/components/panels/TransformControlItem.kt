/*
 * Renders one row of a lazy transform-property list, as a composable function value that the list
 * calls with the item index. The class holds the current value of every transform property plus
 * callbacks, and invoke takes the label, shown value and key for its row from itemsList. Tapping
 * the row reports its label as the active one. Dragging the wheel builds a clamped new value from
 * the held field that matches the key and sends it with the key to onPropertyChange.
 * onSaveToHistory runs when a drag starts and again before a reset, and a dot marks keys that have
 * keyframes on the selected layer.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import kotlin.Triple
import kotlin.ranges.rangeTo
import kotlin.ranges.coerceIn

/** One row of the transform panel list: label, keyframe marker, drag wheel, value readout and reset button. */
class TransformControlItem(
    private val itemsList: List<Triple<String, Float, String>>,
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val anchorX: Float,
    private val anchorY: Float,
    private val posX: Float,
    private val posY: Float,
    private val scale: Float,
    private val rotationAngle: Float,
    private val opacityVal: Float,
    private val speedVal: Float,
    private val onPropertyChange: (String, Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val onResetProperty: (String) -> Unit,
    private val selectedLayerId: String?,
    private val layers: List<TimelineLayer>
) {
    /**
     * Called once per lazy item, and itemIndex must be a valid index into itemsList or the lookup
     * throws; itemScope is never read in the body.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        // Each triple is (label shown, value shown and fed to the wheel, key used for ranges,
        // keyframes, formatting and callbacks).
        val (label, value, propertyKey) = itemsList[itemIndex]
        // Highlighting compares activeProperty with the label, not the key, so callers must pass
        // labels to match what onActivePropertyChange receives on tap.
        val isActive = activeProperty == label

        // Keyframe indicator next to label
        val hasKf = selectedLayerId != null && layers.find { it.id == selectedLayerId }?.keyframes?.get(propertyKey)?.isNotEmpty() == true
        // hasKf is false when no layer is selected, no layer has that id, or the layer's
        // keyframe map has no entry or an empty list for this key.

        // Drag wheel adjusting the property within its allowed range
        val range = when(propertyKey) {
            "posX" -> -2000f..2000f
            "posY" -> -2000f..2000f
            "scale" -> 0f..400f
            "rotationAngle" -> -3600f..3600f
            "opacityVal" -> 0f..100f
            "anchorX" -> -1000f..1000f
            "anchorY" -> -1000f..1000f
            "speed" -> 0.25f..4.0f
            else -> null
        }

        // Numeric value readout
        val suffix = when (propertyKey) {
            "scale" -> "%"
            "speed" -> "x"
            "opacityVal" -> "%"
            "rotationAngle" -> "°"
            else -> "px"
        }
        
        // Speed always shows two decimals through String.format, so 1.5 reads as 1.50x and the
        // suffix computed above goes unused for it.
        val displayStr = if (propertyKey == "speed") {
            String.format("%.2fx", value)
        } else if (propertyKey == "rotationAngle") {
            // toInt truncates toward zero, so 725.6 becomes 725 and -370.9 becomes -370.
            val deg = value.toInt()
            // Integer division also truncates toward zero, so 725 gives 2 revolutions and -370
            // gives -1.
            val rev = deg / 360
            // The remainder keeps the sign of deg, so 725 leaves 5 and -370 leaves -10.
            val rem = deg % 360
            // 725 shows "2x 5°", 360 shows "1x", -45 shows "-45°" and -370 shows "-1x -10°"; 0
            // shows "0°".
            if (rev == 0) "$rem°" else if (rem == 0) "${rev}x" else "${rev}x ${rem}°"
        } else {
            "${value.toInt()}$suffix"
        }

        // The wheel's callback gets a delta, which is added to this item's stored field for the key
        // rather than to value, then clamped to the same bounds as range. For example, scale 395
        // with a delta of 10 gives 400. An unknown key sends value back unchanged, and its range is
        // null. The history callback runs before the reset changes the property, the same order a
        // drag uses by calling it at drag start.
        TransformControlRow(
            label, value, isActive, hasKf, propertyKey, range,
            onDelta = { delta ->
                val newValue = when (propertyKey) {
                    "speed" -> (speedVal + delta).coerceIn(0.25f, 4.0f)
                    "posX" -> (posX + delta).coerceIn(-2000f, 2000f)
                    "posY" -> (posY + delta).coerceIn(-2000f, 2000f)
                    "scale" -> (scale + delta).coerceIn(0f, 400f)
                    "rotationAngle" -> (rotationAngle + delta).coerceIn(-3600f, 3600f)
                    "opacityVal" -> (opacityVal + delta).coerceIn(0f, 100f)
                    "anchorX" -> (anchorX + delta).coerceIn(-1000f, 1000f)
                    "anchorY" -> (anchorY + delta).coerceIn(-1000f, 1000f)
                    else -> value
                }
                onPropertyChange(propertyKey, newValue)
            },
            onSaveToHistory, displayStr,
            onReset = {
                onSaveToHistory()
                onResetProperty(propertyKey)
            },
            onClick = { onActivePropertyChange(label) }
        )
    }
}

/**
 * The row TransformControlItem draws, and TransformStyleScrubberRow with it: the label in a
 * labelWidth column with its keyframe mark (a dot while keyframed, a diamond while atPlayhead),
 * the drag wheel (propName, range, deltas to onDelta, onDragStart at a drag's start; named
 * wheelDescription and drawn selected with wheelSelected), the readout and the reset button
 * (resetDescription). Tapping the row calls onClick.
 */
@Composable
fun TransformControlRow(
    label: String,
    value: Float,
    isActive: Boolean,
    keyframed: Boolean,
    propName: String,
    range: ClosedFloatingPointRange<Float>?,
    onDelta: (Float) -> Unit,
    onDragStart: () -> Unit,
    readout: String,
    onReset: () -> Unit,
    onClick: () -> Unit,
    labelWidth: Dp = 88.dp,
    atPlayhead: Boolean = false,
    wheelSelected: Boolean = false,
    wheelDescription: String = "Adjust $label",
    resetDescription: String? = null
) {
    // The whole row is the tap target, and the active row gets an accent tint at 15% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(
                color = if (isActive) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label and keyframe indicator
        Row(
            modifier = Modifier.width(labelWidth).padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = label,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isActive) Color.White else Color.Gray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (atPlayhead) {
                Box(Modifier.size(6.dp).graphicsLayer { rotationZ = 45f }.background(Color(0xFF00E5FF)))
            } else if (keyframed) {
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .background(Color(0xFF00E5FF), CircleShape)
                )
            }
        }

        // Weight 1 lets the wheel take whatever width is left after the fixed label block
        // (88dp in the transform panel), 54dp readout, spacer and 20dp reset button.
        val wheelMod = Modifier.weight(1f).padding(horizontal = 4.dp).semantics { contentDescription = wheelDescription }
        
        ParameterDragWheel(
            value = value,
            propName = propName,
            onValueChange = onDelta,
            false,
            wheelSelected,
            onDragStart = onDragStart,
            valueRange = range,
            modifier = wheelMod
        )

        // The readout box is a fixed 54dp wide, so long strings such as "-1x -10°" are clipped
        // to one line inside it.
        Box(
            modifier = Modifier
                .width(54.dp)
                .height(20.dp)
                .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                .border(0.5.dp, if (isActive) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Other keys drop the fraction, so 12.9 on posX reads "12px", and scale and
            // opacity get "%".
            Text(
                text = readout,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = if (isActive) Color(0xFF00E5FF) else Color(0xFF1976D2),
                maxLines = 1
            )
        }

        // A small gap keeps the reset button from touching the readout border.
        Spacer(Modifier.width(4.dp))

        // Reset this property
        Box(
            modifier = Modifier
                .size(20.dp)
                .clickable { onReset() },
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null for the transform panel, so the icon itself gives no
            // spoken label for the reset action there.
            Icon(
                imageVector = Icons.Default.RotateLeft,
                contentDescription = resetDescription,
                modifier = Modifier.size(13.dp),
                tint = if (isActive) Color.LightGray else Color.Gray
            )
        }
    }
}
