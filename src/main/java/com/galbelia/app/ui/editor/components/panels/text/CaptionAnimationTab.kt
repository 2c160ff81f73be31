/*
 * Renders the caption word-highlight settings as a stateless panel: the current highlight type and
 * its two colors come in as parameters, and every pick goes out through a change callback, so the
 * caller owns and keeps the state. A row of style chips picks the type by its string, and that
 * string decides which color rows appear below it. Each tap calls onSaveToHistory first and then
 * the matching change callback, so the history hook runs while the old value is still current.
 * Layers that are not captions get only a notice in place of the controls.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * Selection is shown purely by equality with the passed-in values, so a type or color outside the
 * preset lists leaves nothing marked; tapping any option then replaces it with a preset.
 */
@Composable
fun CaptionAnimationTab(
    isCaptionLayer: Boolean,
    captionHighlightType: String,
    onCaptionHighlightTypeChange: (String) -> Unit,
    captionHighlightTextColor: Color,
    onCaptionHighlightTextColorChange: (Color) -> Unit,
    captionHighlightColor: Color,
    onCaptionHighlightColorChange: (Color) -> Unit,
    onSaveToHistory: () -> Unit
) {
    // When this is false none of the controls are composed, so none of the callbacks can fire.
    if (isCaptionLayer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF18181F), RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Plain section label; it has no click handling and does not depend on the current
            // type.
            Text(
                text = "Word Highlight Animation",
                color = Color.Gray,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )

            // Styles Row
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each entry is both the chip label and the exact value sent to
                // onCaptionHighlightTypeChange, so renaming one changes what callers receive and
                // what the color-row checks below compare against.
                val highlightTypes = listOf("None", "Color", "Reveal", "Highlight", "Bounce")
                highlightTypes.forEach { type ->
                    val isSel = captionHighlightType == type
                    // Modifier order matters here: clip comes first so the tinted background stays
                    // inside the rounded shape, and clickable sits before padding so the padded
                    // area is part of the tap target.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isSel) AppSettings.accentColor.copy(alpha = 0.15f) else Color(0xFF1A1A22))
                            .border(0.5.dp, if (isSel) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                            .clickable {
                                // Tapping the chip that is already selected still saves history
                                // and reports the same type, because nothing here skips a change
                                // to the same value.
                                onSaveToHistory()
                                onCaptionHighlightTypeChange(type)
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = type,
                            color = if (isSel) AppSettings.accentColor else Color.Gray,
                            fontSize = 11.sp,
                            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }

            // Active Color Map - disappears for "Reveal"
            if (captionHighlightType != "None") {
                // Any type outside this list shows no text color row, and that includes strings
                // that are not chips at all; for example, a stored "Pulse" passes the None check
                // above yet composes nothing in this block.
                if (captionHighlightType in listOf("Color", "Highlight", "Bounce")) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Active Text",
                            color = Color(0xFF888899),
                            fontSize = 11.sp,
                            modifier = Modifier.width(80.dp)
                        )
                        // This row does not scroll, because six 24 dp swatches with five 7 dp gaps
                        // need only 179 dp beside the 80 dp label.
                        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            val textColorPresets = listOf(
                                Color.White,
                                Color(0xFFFFD600),
                                Color(0xFF00E5FF),
                                Color(0xFFFF5252),
                                Color(0xFF69F0AE),
                                Color(0xFFFF4081)
                            )
                            // Swatches match by Color equality, so a passed-in Color(0xFFFFD600)
                            // rings the yellow swatch, while a color that differs in any channel
                            // or in alpha rings none.
                            textColorPresets.forEach { col ->
                                val isSel = captionHighlightTextColor == col
                                // Unselected swatches get a 0 dp transparent border, so only the
                                // picked one shows an accent ring, and that ring is drawn inside
                                // the clipped circle.
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(col)
                                        .border(
                                            width = if (isSel) 2.dp else 0.dp,
                                            color = if (isSel) AppSettings.accentColor else Color.Transparent,
                                            shape = CircleShape
                                        )
                                        .clickable {
                                            // Same order as the style chips, with history saved
                                            // before the text color is reported.
                                            onSaveToHistory()
                                            onCaptionHighlightTextColorChange(col)
                                        }
                                )
                            }
                        }
                    }
                }

                // Capsule Map - only for "Highlight"
                if (captionHighlightType == "Highlight") {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Active Capsule",
                            color = Color(0xFF888899),
                            fontSize = 11.sp,
                            modifier = Modifier.width(80.dp)
                        )
                        // Unlike the text color row, this one scrolls, since seven swatches need 7
                        // × 24 + 6 × 7 = 210 dp after the label.
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The capsule presets are a separate list from the text presets; only
                            // the yellow, cyan, red and pink values appear in both.
                            val capsuleColors = listOf(
                                Color(0xFF8A2BE2),
                                Color(0xFFFFD600),
                                Color(0xFF00E5FF),
                                Color(0xFFFF5252),
                                Color(0xFFFF851B),
                                Color(0xFF2ECC40),
                                Color(0xFFFF4081)
                            )
                            capsuleColors.forEach { col ->
                                val isSel = captionHighlightColor == col
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(col)
                                        .border(
                                            width = if (isSel) 2.dp else 0.dp,
                                            color = if (isSel) AppSettings.accentColor else Color.Transparent,
                                            shape = RoundedCornerShape(4.dp)
                                        )
                                        .clickable {
                                            // History is saved before the capsule color is
                                            // reported, and the callback fires again even when the
                                            // swatch is already selected.
                                            onSaveToHistory()
                                            onCaptionHighlightColorChange(col)
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Shown instead of the whole panel for non-caption layers, so every callback passed in
        // goes unused on this path.
        TextTabNotice("Highlight animations are available for caption layers.")
    }
}
