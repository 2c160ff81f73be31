package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * The speed panel: a sidebar (Back, the speed keyframe diamond) beside either the Standard tab
 * (the clip's range, the speed scrubber, quick presets and ramp presets) or the Curve tab, which
 * shows [content] (the host's speed graph). The parameters are those SpeedPanelLambda1 restarts it
 * with:
 * - onEditEnd closes the panel; layer is the selected layer;
 * - onTabSelect hears the tab picked ("Standard" or "Curve"), onPropertySelect the row made active;
 * - the diamond is filled when hasKeyframeAtPlayhead: a tap on a filled one calls onKeyframeRemove
 *   (the keyframe at the playhead goes), otherwise onKeyframeMove (a keyframe at the playhead takes
 *   the speed), both with the current speed;
 * - startMs and endMs are the clip's range on the timeline, which the speed stretches; a tap on it
 *   seeks through onSeek to the clip's start.
 * zoom, scrollState and headerContent are carried for the restart and not read here.
 */
@Composable
fun SpeedControlPanel(
    speed: Float,
    onSpeedChange: (Float) -> Unit,
    onSaveToHistory: () -> Unit,
    onEditEnd: () -> Unit,
    layer: TimelineLayer?,
    onTabSelect: (String) -> Unit,
    onPropertySelect: (String) -> Unit,
    content: @Composable () -> Unit,
    hasKeyframe: Boolean,
    hasKeyframeAtPlayhead: Boolean,
    onKeyframeMove: (Float) -> Unit,
    onKeyframeRemove: (Float) -> Unit,
    startMs: Long,
    endMs: Long,
    zoom: Float,
    scrollState: ScrollState,
    onSeek: (Float) -> Unit,
    headerContent: (Long, Long, Float, String, Boolean, () -> Unit) -> Unit,
    modifier: Modifier = Modifier
) {
    val activeTab = remember { mutableStateOf("Standard") }
    val activeProperty = remember { mutableStateOf("Speed") }
    LaunchedEffect(activeTab.value) { onTabSelect(activeTab.value) }
    LaunchedEffect(activeProperty.value) { onPropertySelect(activeProperty.value) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .width(46.dp)
                .fillMaxHeight()
                .background(Color(0xFF18181F))
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            IconButton(onClick = onEditEnd, modifier = Modifier.size(24.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White, modifier = Modifier.size(20.dp))
            }
            Box(
                modifier = Modifier
                    .semantics { contentDescription = "Keyframe" }
                    .clickable { if (hasKeyframeAtPlayhead) onKeyframeRemove(speed) else onKeyframeMove(speed) }
                    .padding(4.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .graphicsLayer { rotationZ = 45f }
                        .background(if (hasKeyframeAtPlayhead) Color(0xFF00E5FF) else Color.Transparent)
                        .border(1.5.dp, if (hasKeyframe) Color(0xFF00E5FF) else Color.Gray)
                )
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item { SpeedCurveTabsItem(activeTab)(this) }
            if (activeTab.value == "Curve") {
                item { content() }
            } else {
                item {
                    // The clip's range, e.g. "0.0s - 4.0s (4.0s)"; it shrinks as the speed rises.
                    Text(
                        text = String.format("%.1fs - %.1fs (%.1fs)", startMs / 1000f, endMs / 1000f, (endMs - startMs) / 1000f),
                        color = Color.Gray,
                        fontSize = 10.sp,
                        modifier = Modifier.clickable { onSeek(startMs.toFloat()) }.padding(start = 2.dp)
                    )
                }
                item { SpeedScrubberItem(speed, hasKeyframe, hasKeyframeAtPlayhead, onSpeedChange, onSaveToHistory, activeProperty)(this) }
                item { SpeedQuickPresetsItem(speed, onSaveToHistory, onSpeedChange)(this) }
                item { SpeedControlPanelItem(onToggleSpeedGraphCurve = { activeTab.value = if (it) "Curve" else "Standard" }) }
            }
        }
    }
}

/**
 * The speed row: label with its keyframe dot (a ring, filled at the playhead), a drag wheel whose
 * ticks reach onValueChange as whole steps (the caller scales them), the value readout to two
 * decimals and a reset button that calls onValueChangeFinished. Tapping the row calls onSelect; a
 * drag start saves history. It is the audio panel's fader row (AudioScrubberRow).
 */
@Composable
fun SpeedScrubberRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    selected: Boolean,
    hasKeyframe: Boolean,
    hasKeyframeAtPlayhead: Boolean,
    onSelect: () -> Unit,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    onSaveToHistory: () -> Unit
) = AudioScrubberRow(
    label, value, range, unit, selected, hasKeyframe, hasKeyframeAtPlayhead, onSelect, onValueChange, onValueChangeFinished, onSaveToHistory,
    format = "%.2f%s", step = 1f, wheelSelected = selected, ringDot = true
)
