/*
 * Renders a fixed-height, top-rounded editor panel for a timeline transition, with a narrow icon
 * rail on the left and a scrollable parameter pane on the right whose items depend on the selected
 * section. The panel keeps local copies of type, alignment, duration and transition points. These
 * are seeded from the caller's values and re-seeded when those inputs change. Edits leave through
 * the on...Change callbacks, and the apply action hands all local copies back in one call. Every
 * action that alters or removes the transition calls onSaveToHistory first. TransitionScrubberRow lays
 * out one labelled drag-wheel row with a formatted value box and a reset button.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import kotlin.ranges.ClosedFloatingPointRange

/**
 * isParamEnabled and isParamHighlighted are queried by parameter name and default to false, so
 * without them the duration diamond shows a plain gray outline. A null onPreview hides the preview
 * button entirely.
 */
@Composable
fun TransitionControlPanel(
    hasTransition: Boolean,
    type: Int,
    alignment: Int,
    durationMs: Long,
    transitionPoints: List<String>,
    onTypeChange: (Int) -> Unit,
    onAlignmentChange: (Int) -> Unit,
    onDurationChange: (Long) -> Unit,
    onApply: (Int, Int, Long, List<String>) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    layer: com.galbelia.app.ui.editor.components.timeline.TimelineLayer? = null,
    layers: List<com.galbelia.app.ui.editor.components.timeline.TimelineLayer> = emptyList(),
    onLayerChange: ((String) -> Unit)? = null,
    isParamEnabled: (String) -> Boolean = { false },
    isParamHighlighted: (String) -> Boolean = { false },
    onParamChange: (String, Float) -> Unit = { _, _ -> },
    onPreview: (() -> Unit)? = null,
    onSaveToHistory: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each local value is rebuilt when its own key or hasTransition changes. Without a transition
    // the defaults are type 0 (the "Cross Dissolve" entry below), alignment 0 and 1000 ms. For
    // example, hasTransition = false with type = 3 gives localType 0, and 3 once hasTransition
    // turns true.
    val localType = remember(type, hasTransition) { mutableStateOf(if (hasTransition) type else 0) }
    val localAlignment = remember(alignment, hasTransition) { mutableStateOf(if (hasTransition) alignment else 0) }
    val localDurationMs = remember(durationMs, hasTransition) { mutableStateOf(if (hasTransition) durationMs else 1000L) }
    var previewTransposeToFront by remember { mutableStateOf(false) }
    // The caller's points are copied into a snapshot-state list, so the list later handed to
    // onApply is a separate list. It is rebuilt whenever transitionPoints is no longer equal to
    // the previous list.
    var localTransitionPoints = remember(transitionPoints) { mutableStateListOf<String>().apply { addAll(transitionPoints) } }
    // Chooses which items the parameter list shows. With any string other than the three handled
    // below, only the section tabs appear.
    val selectedSection = remember { mutableStateOf("Presets") } // "Presets", "Alignment", "Duration"
    var activeParamKey by remember { mutableStateOf("Duration") }

    // Both queries use the key "transitionDurationMs", the same key the diamond toggle reports
    // through onParamChange.
    val isDurationEnabled = isParamEnabled("transitionDurationMs")
    val isDurationChanged = isParamHighlighted("transitionDurationMs")

    // Pairs each display name with a type code; "None" maps to -1 and the rest run from 0 to 6.
    // The list is rebuilt on every composition.
    val transitionOptions = listOf(
        "None" to -1,
        "Cross Dissolve" to 0,
        "Dip to White" to 1,
        "Dip to Black" to 2,
        "Slide Left" to 3,
        "Slide Right" to 4,
        "Cross Zoom" to 5,
        "Speed Blur" to 6
    )

    // Background and border share the top-rounded shape, and the clip placed after them keeps
    // child content inside the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(
                color = Color(0xFF131318),
                shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0xFF1E1E26),
                shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
            )
            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {} // consume clicks
            )
    ) {
        // weight(1f) gives this row all of the panel's 280 dp height.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
             // 1. Vertical Icon Column
             Column(
                 modifier = Modifier
                     .width(46.dp)
                     .fillMaxHeight()
                     .background(Color(0xFF18181F))
                     .drawBehind {
                         // Drawing at x = size.width puts a 1 dp divider on the rail's right edge.
                         // Because drawBehind comes before padding, the line spans the rail's full
                         // height.
                         drawLine(
                             color = Color(0xFF1E1E26),
                             start = Offset(size.width, 0f),
                             end = Offset(size.width, size.height),
                             strokeWidth = 1.dp.toPx()
                         )
                     }
                     .padding(vertical = 12.dp),
                 horizontalAlignment = Alignment.CenterHorizontally,
                 verticalArrangement = Arrangement.spacedBy(12.dp)
             ) {
                 // Close calls onClose directly, without onSaveToHistory.
                 IconButton(onClick = onClose, modifier = Modifier.size(24.dp)) {
                     CloseGlyph()
                 }
                 Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))
                 // Duration parameter toggle
                 Box(
                     modifier = Modifier
                         .size(24.dp)
                         .clip(CircleShape)
                         .background(if (isDurationChanged) Color(0xFF00E5FF).copy(alpha = 0.2f) else Color.Transparent)
                         .clickable {
                             // Saves history first, then reports the current local duration as a Float
                             // under the duration key, so 1000L is sent as 1000.0f.
                             onSaveToHistory()
                             onParamChange("transitionDurationMs", localDurationMs.value.toFloat())
                         },
                     contentAlignment = Alignment.Center
                 ) {
                     // A 14 dp square rotated 45 degrees draws a diamond. It is filled cyan when
                     // highlighted, outlined cyan when enabled or highlighted, and outlined gray
                     // only when neither applies.
                     Box(
                         modifier = Modifier
                             .size(14.dp)
                             .graphicsLayer { rotationZ = 45f }
                             .background(if (isDurationChanged) Color(0xFF00E5FF) else Color.Transparent)
                             .border(
                                 1.5.dp,
                                 if (!isDurationChanged && !isDurationEnabled) Color.Gray else Color(0xFF00E5FF)
                             )
                     )
                 }
                 // The preview button is composed only when a preview callback was supplied.
                 if (onPreview != null) {
                     IconButton(onClick = onPreview, modifier = Modifier.size(24.dp)) {
                         PreviewGlyph()
                     }
                 }
                 Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))
                 // Delete stays clickable even without a transition; only the tint changes, red
                 // with a transition and gray without.
                 IconButton(
                     onClick = { onSaveToHistory(); onDelete() },
                     modifier = Modifier.size(24.dp)
                 ) {
                     androidx.compose.material3.Icon(
                         imageVector = androidx.compose.material.icons.Icons.Default.Delete,
                         contentDescription = "Remove Transition",
                         modifier = Modifier.size(18.dp),
                         tint = if (hasTransition) Color(0xFFFF5252) else Color.Gray
                     )
                 }
             }
             
             // 2. Main Parameter Pane
             Column(
                 modifier = Modifier
                     .weight(1f)
                     .fillMaxHeight()
                     .padding(horizontal = 10.dp, vertical = 6.dp)
             ) {
                 // Top control bar info text
                 Row(
                     modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
                     horizontalArrangement = Arrangement.Start,
                     verticalAlignment = Alignment.CenterVertically
                 ) {
                     Text(
                         text = "Transition",
                         color = Color.White,
                         fontSize = 12.sp,
                         fontWeight = FontWeight.Bold,
                         maxLines = 1
                     )
                     // The weighted spacer pushes the remove button to the right end of the
                     // header.
                     Spacer(Modifier.weight(1f))
                     // The text remove button appears only when a transition exists, unlike the
                     // always-present rail icon.
                     if (hasTransition) {
                         TextButton(
                             onClick = { onSaveToHistory(); onDelete() },
                             modifier = Modifier.height(22.dp),
                             contentPadding = PaddingValues(horizontal = 4.dp)
                         ) {
                             RemoveLabel()
                         }
                     }
                 }

                 // weight(1f) fills the pane height left below the header. Items are chosen per
                 // section, so switching sections swaps the whole list body.
                 LazyColumn(
                     modifier = Modifier.fillMaxWidth().weight(1f),
                     contentPadding = PaddingValues(vertical = 2.dp),
                     verticalArrangement = Arrangement.spacedBy(8.dp)
                 ) {
                     // Section tabs at the top
                     item {
                         // The tabs read and set the current section.
                         SectionTabs(selectedSection)
                     }

                     if (selectedSection.value == "Presets") {
                         item {
                             // Presets get onDelete as well as onTypeChange, along with the same
                             // option list built above.
                             PresetsSection(localType, onSaveToHistory, onDelete, onTypeChange, transitionOptions)
                         }
                         item {
                             // Apply passes the local copies rather than the caller's raw props.
                             // With no transition it therefore sends type 0, alignment 0, 1000 ms
                             // and the copied points.
                             ApplySection(onSaveToHistory, onApply, localType, localAlignment, localDurationMs, localTransitionPoints)
                         }
                     } else if (selectedSection.value == "Duration") {
                         item {
                             // dragRef writes the reported key into activeParamKey.
                             DurationSection(
                                 isDurationEnabled,
                                 isDurationChanged,
                                 localDurationMs,
                                 onDurationChange,
                                 onSaveToHistory,
                                 dragRef = { activeParamKey = it }
                             )
                         }
                         item {
                             // The slider and DurationSection both read the same localDurationMs
                             // and report through the same onDurationChange.
                             DurationSlider(localDurationMs, onSaveToHistory, onDurationChange)
                         }
                     } else if (selectedSection.value == "Alignment") {
                        item {
                            AlignmentSection(onSaveToHistory, localAlignment, onAlignmentChange)
                        }
                     }
                 }
             }
        }
    }
}

@Composable
private fun CloseGlyph() {
    Icon(Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(18.dp), tint = Color.Gray)
}

@Composable
private fun PreviewGlyph() {
    Icon(Icons.Default.PlayArrow, contentDescription = "Preview Transition", modifier = Modifier.size(18.dp), tint = Color.Gray)
}

@Composable
private fun RemoveLabel() {
    Text("Remove", color = Color(0xFFFF5252), fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

/** The three sections of the parameter pane; a tap shows that section's items. */
@Composable
private fun SectionTabs(selectedSection: MutableState<String>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Presets", "Duration", "Alignment").forEach { section ->
            val isSelected = selectedSection.value == section
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(24.dp)
                    .background(if (isSelected) Color(0xFF242434) else Color.Transparent, RoundedCornerShape(4.dp))
                    .clickable { selectedSection.value = section },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    section,
                    color = if (isSelected) AppSettings.accentColor else Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.PresetsSection(
    selectedType: MutableState<Int>,
    onSaveToHistory: () -> Unit,
    onDelete: () -> Unit,
    onTypeChange: (Int) -> Unit,
    presets: List<Pair<String, Int>>
) {
    with(TransitionPresetsRow(selectedType, onSaveToHistory, onDelete, onTypeChange, presets)) { invoke() }
}

@Composable
private fun LazyItemScope.ApplySection(
    onSaveToHistory: () -> Unit,
    onApply: (Int, Int, Long, List<String>) -> Unit,
    selectedType: MutableState<Int>,
    selectedAlignment: MutableState<Int>,
    selectedDuration: MutableState<Long>,
    selectedPoints: SnapshotStateList<String>
) {
    ApplyButtonItem(onSaveToHistory, onApply, selectedType, selectedAlignment, selectedDuration, selectedPoints)(this)
}

/** The duration scrubber row; the row it marks active is handed to [dragRef]. */
@Composable
private fun LazyItemScope.DurationSection(
    hasKf: Boolean,
    hasKfPlayhead: Boolean,
    selectedDuration: MutableState<Long>,
    onDurationChange: (Long) -> Unit,
    onSaveToHistory: () -> Unit,
    dragRef: (String) -> Unit
) {
    val activeProperty = remember { mutableStateOf("Duration") }
    DurationScrubberItem(hasKf, hasKfPlayhead, selectedDuration, onDurationChange, onSaveToHistory, activeProperty)(this)
    SideEffect { dragRef(activeProperty.value) }
}

@Composable
private fun LazyItemScope.DurationSlider(
    selectedDuration: MutableState<Long>,
    onSaveToHistory: () -> Unit,
    onDurationChange: (Long) -> Unit
) {
    QuickDurationsItem(selectedDuration, onSaveToHistory, onDurationChange)
}

@Composable
private fun LazyItemScope.AlignmentSection(
    onSaveToHistory: () -> Unit,
    selectedAlignment: MutableState<Int>,
    onAlignmentChange: (Int) -> Unit
) {
    AlignmentItemContent(onSaveToHistory, selectedAlignment, onAlignmentChange)(this)
}

/**
 * Lays out a 32 dp parameter row from left to right: a fixed-width label, a drag wheel filling the
 * middle, a value box and a reset button. isSelected tints the row, label, value border and value
 * text. The dot flags drive only the small indicator beside the label.
 */
@Composable
internal fun TransitionScrubberRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    isSelected: Boolean,
    dotActive: Boolean = false,
    dotChanged: Boolean = false,
    onClick: () -> Unit,
    onValueChange: (Float) -> Unit,
    onReset: () -> Unit,
    onValueChangeFinished: (() -> Unit)? = null
) {
    // Tapping anywhere on the row outside the inner clickables calls onClick. When selected, the
    // row gets a 15 % accent background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(
                if (isSelected) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label block is fixed at 88 dp. The label text takes the leftover weight and
        // ellipsizes, so the dot keeps its space.
        Row(
            modifier = Modifier.width(88.dp).padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = label,
                color = if (isSelected) Color.White else Color.Gray,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The dot appears when either flag is set; the two cases look identical.
            if (dotActive || dotChanged) {
                Spacer(Modifier.width(4.dp))
                Box(modifier = Modifier.size(5.dp).background(Color(0xFF00E5FF), CircleShape))
            }
        }

        // Value and range pass straight through to the wheel; this row applies no clamping of its
        // own.
        ParameterDragWheel(
            value = value,
            propName = label,
            onValueChange = onValueChange,
            showCurve = false,
            onDragStart = onValueChangeFinished,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            valueRange = range
        )

        Box(
            modifier = Modifier
                .width(54.dp)
                .height(20.dp)
                .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                .border(0.5.dp, if (isSelected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Formats one decimal using the default locale, so a value of 1000f with unit "ms"
            // shows "1000.0ms", or "1000,0ms" under a comma-decimal locale.
            Text(
                text = String.format("%.1f%s", value, unit),
                color = Color(if (isSelected) 0xFF00E5FF else 0xFF1976D2),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

        Spacer(Modifier.width(4.dp))

        // The 20 dp tap box is larger than the 13 dp icon, which makes the reset button easier to
        // hit.
        Box(
            modifier = Modifier.size(20.dp).clickable { onReset() },
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Filled.RotateLeft,
                contentDescription = "Reset $label",
                modifier = Modifier.size(13.dp),
                tint = if (isSelected) Color.LightGray else Color.Gray
            )
        }
    }
}
