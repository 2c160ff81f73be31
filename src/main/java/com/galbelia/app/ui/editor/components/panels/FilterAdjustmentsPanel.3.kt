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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Draws one labelled row with a gradient slider, a value readout and a reset button.
 */
@Composable
private fun AdjustmentGradientSliderItem(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    extra: Float,
    gradientBrush: Brush,
    active: Boolean,
    hasSecondHandle: Boolean = false,
    isFlatParameter: Boolean = false,
    onClick: () -> Unit,
    onValueChange: (Float) -> Unit,
    onReset: () -> Unit
) {
    // Background comes before clickable and padding, so the highlight and the tap area cover the
    // full row, padding included. The fixed parts take 88 + 54 + 4 + 20 dp plus 8 dp of row
    // padding, 174 dp in all; the weighted slider gets whatever width is left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(
                if (active) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label with indicator dot
        Row(
            modifier = Modifier
                .width(88.dp)
                .padding(end = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight with fill = false lets the label shrink, so a long label ellipsizes instead
            // of pushing the dot out of the 88 dp slot.
            Text(
                label,
                color = if (active) Color.White else Color.Gray,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )

            // Active indicator dots for second handles or flat parameters
            if (hasSecondHandle || isFlatParameter) {
                Spacer(Modifier.width(4.dp))
                // The dot shows whenever either flag is set, whether or not the row is active.
                Box(
                    Modifier
                        .size(5.dp)
                        .background(Color(0xFF00E5FF), CircleShape)
                )
            }
        }

        // Gradient Slider
        GradientSlider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            gradientBrush = gradientBrush,
            modifier = Modifier
                .weight(1f)
                .height(32.dp)
                .padding(horizontal = 4.dp)
        )

        // Value Box
        Box(
            modifier = Modifier
                .width(54.dp)
                .height(20.dp)
                .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                .border(0.5.dp, if (active) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // "%.0f" rounds to a whole number, so 12.6 shows as "13" and fractions never appear in
            // the readout.
            Text(
                text = String.format("%.0f", value),
                color = Color(if (active) 0xFF00E5FF else 0xFF1976D2),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

        Spacer(Modifier.width(4.dp))
        
        // Reset button inline
        Box(
            modifier = Modifier
                .size(20.dp)
                .clickable { onReset() },
            contentAlignment = Alignment.Center
        ) {
            // The label in the description tells each row's reset button apart for screen readers.
            // This inner clickable takes the tap, so a reset does not also call the row's onClick.
            Icon(
                Icons.Default.RotateLeft,
                contentDescription = "Reset $label",
                tint = if (active) Color.LightGray else Color.Gray,
                modifier = Modifier.size(13.dp)
            )
        }
    }
}
