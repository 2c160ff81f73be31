/*
 * A caption styling panel that keeps no state of its own: it draws a background-style picker, a
 * words-per-segment slider with a text readout, and a button that asks for timed layers. The
 * caller owns textBgStyle and wordsPerCaption and passes them in again after each callback, so the
 * panel only shows what it is given. Picking a style calls onSaveToHistory before onBgStyleChange,
 * so the saved snapshot still holds the earlier style. The slider and the generate button do not
 * call onSaveToHistory. Accent colors are read from AppSettings.accentColor each time the panel is
 * composed.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * wordsPerCaption is meant to stay within 1..6, the slider's range; the readout treats 6, and any
 * value outside 1..5, as a whole sentence.
 */
@Composable
fun CaptionStyleTab(
    textBgStyle: String,
    onBgStyleChange: (String) -> Unit,
    wordsPerCaption: Int,
    onWantsWordsPerCaptionChange: (Int) -> Unit,
    onSplitCaptionToWordByWord: (Int) -> Unit,
    onSaveToHistory: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF18181F), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
            // Layout / text bg mode
            Text("Background Style", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Box Style", color = Color(0xFF888899), fontSize = 11.sp, modifier = Modifier.width(80.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each pair holds a label to show and a value to compare and report; here both
                    // are the same strings. The selection check is an exact string match, so a
                    // textBgStyle other than "Fill" or "Warp" leaves neither chip highlighted.
                    listOf("Fill" to "Fill", "Warp" to "Warp").forEach { (label, value) ->
                        val active = textBgStyle == value
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (active) AppSettings.accentColor.copy(alpha = 0.15f) else Color(0xFF1A1A22)
                                )
                                .border(0.5.dp, if (active) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                                .clickable { 
                                    // History is saved before the change so that an undo returns
                                    // to the previous style. There is no check on active, so
                                    // tapping the chip that is already selected still saves a
                                    // snapshot and reports the same value again.
                                    onSaveToHistory()
                                    onBgStyleChange(value) 
                                }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = label,
                                color = if (active) AppSettings.accentColor else Color.Gray,
                                fontSize = 11.sp,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF252530))

            // Words per caption to split targets
            Text("Words per Segment", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A range of 1..6 with steps = 4 gives four stops between the ends, so the thumb
                // snaps to 1, 2, 3, 4, 5 and 6. onValueChange runs while the thumb is dragged, and
                // toInt() turns each snapped float into a whole number; for example, 3.0 becomes
                // 3. A value above 6 passed in is drawn at the end of the track.
                Slider(
                    value = wordsPerCaption.toFloat(),
                    onValueChange = { onWantsWordsPerCaptionChange(it.toInt()) },
                    modifier = Modifier.weight(1f),
                    valueRange = 1f..6f,
                    steps = 4,
                    colors = SliderDefaults.colors(
                        thumbColor = AppSettings.accentColor,
                        activeTrackColor = AppSettings.accentColor,
                        inactiveTrackColor = Color(0xFF2A2A35)
                    )
                )
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .height(26.dp)
                        .background(Color(0xFF1A1A22), RoundedCornerShape(4.dp))
                        .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The counts 1 to 5 have their own labels and all other values fall to
                    // "Sentence". For example, 6 at the top of the slider reads "Sentence", and so
                    // would 0.
                    Text(
                        text = when (wordsPerCaption) {
                            1 -> "1 Word"
                            2 -> "2 Words"
                            3 -> "3 Words"
                            4 -> "4 Words"
                            5 -> "5 Words"
                            else -> "Sentence"
                        },
                        color = AppSettings.accentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Action split to word-by-word layers
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Brush.horizontalGradient(colors = listOf(AppSettings.accentColor, AppSettings.accentColor.copy(green = 0.6f))))
                    .clickable { onSplitCaptionToWordByWord(wordsPerCaption) },
                contentAlignment = Alignment.Center
            ) {
                // On a tap, the box around this row sends the current wordsPerCaption to
                // onSplitCaptionToWordByWord and does not call onSaveToHistory. Its gradient runs
                // from the accent color to a copy of it whose green channel is set to 0.6, and the
                // clip comes before clickable so the ripple keeps the rounded shape.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has a null contentDescription because the text beside it already
                    // names the action.
                    Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Black)
                    Spacer(Modifier.width(6.dp))
                    Text("Generate Timed Layers", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
    }
}
