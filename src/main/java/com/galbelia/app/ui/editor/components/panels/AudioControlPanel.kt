/*
 * Edits a clip's volume, stereo pan, fade-in and fade-out through callbacks, keeping only the name
 * of the selected property in its own state. A narrow strip on the left holds back, keyframe,
 * graph and curve controls. The right side shows one of three things: the scrubber list built by
 * AudioControlPanelLazyContent, a TimelineGraphCard of the selected property's keyframes, or a
 * FlowCurvePanel for one keyframe's easing. The list rows get the shared activeProperty state, so
 * the keyframe toggle and both views act on whichever property a row last selected.
 * AudioScrubberRow and AudioPresetChip are building blocks for fader rows and preset buttons.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.FlowCurvePanel
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * All values live in the caller: each one comes in as a parameter and each change goes out through
 * its callback, so the panel shows only what the caller passes back when it recomposes. showGraph
 * and showCurve choose the right-hand view, and the list shows only when both are false. layer,
 * playheadMs, durationMs, zoomLevel, scrollState, onPlayheadChange and onKeyframeEdit are used
 * only by the graph and curve views. With layer null, both views get an empty keyframe list.
 */
@Composable
fun AudioControlPanel(
    volume: Float, onVolumeChange: (Float) -> Unit,
    pan: Float, onPanChange: (Float) -> Unit,
    fadeInMs: Long, onFadeInMsChange: (Long) -> Unit,
    fadeOutMs: Long, onFadeOutMsChange: (Long) -> Unit,
    isAudible: Boolean,
    onExtractAudio: () -> Unit,
    isPropKeyframed: (String) -> Boolean = { false },
    hasKeyframeAtPlayhead: (String) -> Boolean = { false },
    onToggleKeyframe: (String, Float) -> Unit = { _, _ -> },
    showGraph: Boolean = false,
    showCurve: Boolean = false,
    onShowGraphChange: ((Boolean) -> Unit)? = null,
    onShowCurveChange: ((Boolean) -> Unit)? = null,
    onDismiss: () -> Unit,
    onSaveToHistory: () -> Unit,
    onSelectProperty: (String) -> Unit = {},
    layer: TimelineLayer? = null,
    playheadMs: Long = 0L,
    durationMs: Long = 30000L,
    zoomLevel: Dp = 10.dp,
    scrollState: ScrollState? = null,
    onPlayheadChange: ((Long) -> Unit)? = null,
    onKeyframeEdit: ((String, Int, Float, Float, Float, Float) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Maps a display name to its keyframe property key
    fun propKeyFor(selected: String): String = when (selected) {
        "Stereo Pan" -> "pan"
        "Fade In" -> "fadeInMs"
        "Fade Out" -> "fadeOutMs"
        else -> "volume"
    }

    // Reads the selected property's current value as the Float that onToggleKeyframe takes. Fade
    // times become Float milliseconds, so a fadeInMs of 500L gives 500f. An unmatched name falls
    // to volume, the same default propKeyFor uses.
    fun propValFor(selected: String): Float = when (selected) {
        "Stereo Pan" -> pan
        "Fade In" -> fadeInMs.toFloat()
        "Fade Out" -> fadeOutMs.toFloat()
        else -> volume
    }

    // Saves one history entry and then restores the defaults: volume 1.0, pan 0.0 (centre), and
    // both fades 0 ms. All four change callbacks follow that single save.
    fun resetAll() {
        onSaveToHistory()
        onVolumeChange(1.0f)
        onPanChange(0.0f)
        onFadeInMsChange(0L)
        onFadeOutMsChange(0L)
    }

    // Holds the display name rather than the property key, and survives configuration changes. It
    // starts on "Volume"; the rows of the list set it.
    val activeProperty = rememberSaveable { mutableStateOf<String?>("Volume") }
    // A null selection falls back to "Volume", so the derived key is then "volume".
    val selectedProp = activeProperty.value ?: "Volume"
    val currentProp = propKeyFor(selectedProp)
    val currentVal = propValFor(selectedProp)
    
    // isKeyframed means the property has a keyframe anywhere, and isActive means one sits at the
    // playhead. Both only change how the diamond toggle looks.
    val isKeyframed = isPropKeyframed(currentProp)
    val isActive = hasKeyframeAtPlayhead(currentProp)

    // The effect restarts only when the key changes, so onSelectProperty is called once on first
    // composition (with "volume" by default) and once per later change of property.
    LaunchedEffect(currentProp) {
        onSelectProperty(currentProp)
    }

    // Swallows clicks so they don't reach content behind the panel
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
    ) {
        // The strip and the content area share whatever height the 280dp column leaves.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Vertical Options Hub Strip
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F))
                    .drawBehind {
                        // Draws a 1dp divider along the strip's right edge, behind the strip's
                        // content.
                        drawLine(
                            color = Color(0xFF1E1E26),
                            start = androidx.compose.ui.geometry.Offset(size.width, 0f),
                            end = androidx.compose.ui.geometry.Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                    .padding(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Back closes an open view before it closes the panel: the graph if shown,
                // otherwise the curve, and onDismiss runs only when neither is open.
                IconButton(
                    onClick = { 
                        if (showGraph) onShowGraphChange?.invoke(false)
                        else if (showCurve) onShowCurveChange?.invoke(false)
                        else onDismiss() 
                    },
                    modifier = Modifier.size(24.dp)
                ) { 
                    backIcon()
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Keyframe diamond toggle
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(if (isActive) Color(0xFF00E5FF).copy(alpha = 0.2f) else Color.Transparent)
                        .clickable {
                            // History is saved before the toggle call. The toggle gets the
                            // selected key and its current value, for example "volume" and 0.8f
                            // when the volume is at 0.8.
                            onSaveToHistory()
                            onToggleKeyframe(currentProp, currentVal)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // A square rotated 45 degrees forms the diamond. It is filled only when a
                    // keyframe sits at the playhead, and its outline is cyan when the property has
                    // any keyframe at all.
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (isActive) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (isActive || isKeyframed) Color(0xFF00E5FF) else Color.Gray)
                    )
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Graph view toggle
                Column(
                    modifier = Modifier
                        .clickable {
                            // Opening the graph first asks for the curve to close, so turning one
                            // view on turns the other off. Closing the graph leaves the curve flag
                            // untouched.
                            if (!showGraph) onShowCurveChange?.invoke(false)
                            onShowGraphChange?.invoke(!showGraph)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(1.5.dp, if (showGraph) AppSettings.accentColor else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // The icon is a diagonal from bottom-left to top-right, inset 2dp,
                            // drawn in the accent colour while the graph is shown.
                            drawLine(
                                if (showGraph) AppSettings.accentColor else Color.Gray,
                                androidx.compose.ui.geometry.Offset(2.dp.toPx(), size.height - 2.dp.toPx()),
                                androidx.compose.ui.geometry.Offset(size.width - 2.dp.toPx(), 2.dp.toPx()),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Easing curve view toggle
                Column(
                    modifier = Modifier
                        .clickable {
                            // Mirrors the graph toggle: opening the curve first asks for the graph
                            // to close.
                            if (!showCurve) onShowGraphChange?.invoke(false)
                            onShowCurveChange?.invoke(!showCurve)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(1.5.dp, if (showCurve) AppSettings.accentColor else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // The icon's control points sit at 42% and 58% of the width, echoing
                            // the 0.42, 0, 0.58, 1 easing the curve panel falls back to when no
                            // keyframe exists. The y axis is flipped because canvas y grows
                            // downward.
                            val path = Path()
                            path.moveTo(2.dp.toPx(), size.height - 2.dp.toPx())
                            path.cubicTo(
                                size.width * 0.42f, size.height - 2.dp.toPx(),
                                size.width * 0.58f, 2.dp.toPx(),
                                size.width - 2.dp.toPx(), 2.dp.toPx()
                            )
                            drawPath(
                                path = path,
                                color = if (showCurve) AppSettings.accentColor else Color.Gray,
                                style = Stroke(width = 1.5.dp.toPx())
                            )
                            // The two dots mark where the icon's control points lie.
                            drawCircle(
                                if (showCurve) AppSettings.accentColor else Color.Gray,
                                radius = 1.5.dp.toPx(),
                                center = androidx.compose.ui.geometry.Offset(size.width * 0.42f, size.height - 2.dp.toPx())
                            )
                            drawCircle(
                                if (showCurve) AppSettings.accentColor else Color.Gray,
                                radius = 1.5.dp.toPx(),
                                center = androidx.compose.ui.geometry.Offset(size.width * 0.58f, 2.dp.toPx())
                            )
                        }
                    }
                }
            }

            // The branches exclude each other. If the caller passes both flags as true, the graph
            // shows, because it is checked first.
            if (!showGraph && !showCurve) {
                // Main content scroll list
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    // Header Title & reset actions row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Audio Tools", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        // Calls resetAll, so one history entry covers the reset of all four
                        // values.
                        TextButton(
                            onClick = { resetAll() },
                            modifier = Modifier.height(22.dp),
                            contentPadding = PaddingValues(horizontal = 4.dp),
                            content = resetAllLabel
                        )
                    }

                    // The list content is built from the current values and callbacks.
                    // isPropKeyframed is passed in the position the rows use as their hasKeyframe
                    // check.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        content = AudioControlPanelLazyContentLambda(
                            isAudible, volume, isPropKeyframed, hasKeyframeAtPlayhead, activeProperty, onVolumeChange, onSaveToHistory,
                            pan, onPanChange, fadeInMs, onFadeInMsChange, fadeOutMs, onFadeOutMsChange, onExtractAudio
                        )
                    )
                }
            } else if (showGraph) {
                // Value graph of the selected property's keyframes
                val graphPropKey = propKeyFor(selectedProp)
                // The fallback value given to the graph is 1.0 for volume and 0 for the other
                // properties, matching resetAll's volume and pan defaults and its zero fades.
                val graphDefault = if (graphPropKey == "volume") 1.0f else 0.0f
                // A null layer, or a property with no keyframe entry, gives an empty list.
                val keyframes = layer?.keyframes?.get(graphPropKey) ?: emptyList()
                // Uses the caller's scrollState when one is given, otherwise a locally remembered
                // one. Control-point edits from the graph are forwarded with the graph's property
                // key put in front of them.
                TimelineGraphCard(
                    playheadMs,
                    durationMs,
                    selectedProp,
                    graphPropKey,
                    keyframes,
                    zoomLevel,
                    scrollState ?: rememberScrollState(),
                    16.dp,
                    16.dp,
                    { onShowGraphChange?.invoke(false) },
                    { ms: Long -> onPlayheadChange?.invoke(ms) },
                    { index: Int, x1: Float, y1: Float, x2: Float, y2: Float ->
                        onKeyframeEdit?.invoke(graphPropKey, index, x1, y1, x2, y2)
                    },
                    onSaveToHistory,
                    graphDefault,
                    Modifier.weight(1f).fillMaxHeight()
                )
            } else if (showCurve) {
                // Easing curve of the last keyframe at or before the playhead
                val curvePropKey = propKeyFor(selectedProp)
                val keyframes = layer?.keyframes?.get(curvePropKey) ?: emptyList()
                // Picks the last keyframe at or before the playhead and recomputes only when the
                // list or the playhead changes. With keyframes at 0, 1000 and 2000 ms and the
                // playhead at 1500, the index is 1. Before the first keyframe, or with an empty
                // list, indexOfLast returns -1 and the index falls back to 0.
                val keyframeIndex = remember(keyframes, playheadMs) {
                    val index = keyframes.indexOfLast { it.timeMs <= playheadMs }
                    if (index < 0 || index >= keyframes.size) 0 else index
                }
                // With an empty list, index 0 is out of range, so keyframe is null and the panel
                // shows the easing 0.42, 0, 0.58, 1.
                val keyframe = remember(keyframes, keyframeIndex) {
                    if (keyframeIndex >= 0 && keyframeIndex < keyframes.size) keyframes[keyframeIndex] else null
                }
                FlowCurvePanel(
                    selectedProp,
                    keyframe?.cp1x ?: 0.42f,
                    keyframe?.cp1y ?: 0.0f,
                    keyframe?.cp2x ?: 0.58f,
                    keyframe?.cp2y ?: 1.0f,
                    { x1, y1, x2, y2 ->
                        if (keyframes.isNotEmpty()) {
                            // Curve edits are ignored when the property has no keyframes.
                            // Otherwise history is saved before the new control points go to
                            // onKeyframeEdit for the chosen index.
                            onSaveToHistory()
                            onKeyframeEdit?.invoke(curvePropKey, keyframeIndex, x1, y1, x2, y2)
                        }
                    },
                    { onShowCurveChange?.invoke(false) },
                    Modifier.weight(1f).fillMaxHeight()
                )
            }
        }
    }

}

/**
 * The panel's list, in order: volume and its presets, stereo pan and L/Center/R, fade in and fade
 * out each with its presets, then the extract button, offered only when the clip is audible. The
 * rows mark the property they edit in activeProperty.
 */
internal fun AudioControlPanelLazyContent(
    isAudible: Boolean,
    volume: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    activeProperty: MutableState<String?>,
    onVolumeChange: (Float) -> Unit,
    onSaveToHistory: () -> Unit,
    pan: Float,
    onPanChange: (Float) -> Unit,
    fadeInMs: Long,
    onFadeInMsChange: (Long) -> Unit,
    fadeOutMs: Long,
    onFadeOutMsChange: (Long) -> Unit,
    onExtractAudio: () -> Unit,
    scope: LazyListScope
) {
    // Each item builds its row content from a helper and invokes it on the item's scope. The
    // volume, pan and fade scrubber rows get the keyframe checks and activeProperty. Their preset
    // rows get only the value, the history save and the change callback.
    scope.item { VolumeScrubberItem(volume, hasKeyframe, hasKeyframeAtPlayhead, activeProperty, onVolumeChange, onSaveToHistory).invoke(this) }
    scope.item { PresetChipsRow(volume, onSaveToHistory, onVolumeChange).invoke(this) }
    scope.item { PanItemContent(pan, hasKeyframe, hasKeyframeAtPlayhead, activeProperty, onPanChange, onSaveToHistory).invoke(this) }
    scope.item { PanPresetsItemContent(pan, onSaveToHistory, onPanChange).invoke(this) }
    scope.item { FadeInItemContent(fadeInMs, hasKeyframe, hasKeyframeAtPlayhead, activeProperty, onFadeInMsChange, onSaveToHistory).invoke(this) }
    scope.item { FadeInPresetsItem(fadeInMs, onSaveToHistory, onFadeInMsChange) }
    scope.item { FadeOutScrubberItem(fadeOutMs, hasKeyframe, hasKeyframeAtPlayhead, activeProperty, onFadeOutMsChange, onSaveToHistory) }
    scope.item { FadeOutPresetsItem(fadeOutMs, onSaveToHistory, onFadeOutMsChange) }
    // The extract row is added only when isAudible is true, so the list has eight items, or nine
    // when the clip is audible.
    if (isAudible) scope.item { ExtractAudioItem(onExtractAudio) }
}

/**
 * The chip is stateless: selected is whatever the caller computes, and a selected chip gets a 25%
 * accent fill, an accent border and cyan text. Each click calls onClick with no check of its own.
 */
@Composable
internal fun AudioPresetChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val bg = if (selected) AppSettings.accentColor.copy(alpha = 0.25f) else Color(0xFF1B1B24)
    val border = if (selected) AppSettings.accentColor else Color(0xFF282834)
    Box(
        modifier = Modifier
            .height(22.dp)
            .background(bg, RoundedCornerShape(4.dp))
            .border(0.8.dp, border, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) Color(0xFF00E5FF) else Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * One labelled fader. The value and range are in display units (percent or ms), and callers
 * convert back in onValueChange. onDragStart is passed to the wheel unchanged.
 * The speed row (SpeedScrubberRow) sets the rest: the readout's format, the wheel's step and
 * selected look, and ringDot (the keyframe dot a ring, filled only while active).
 */
@Composable
internal fun AudioScrubberRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    suffix: String,
    selected: Boolean,
    keyframed: Boolean = false,
    keyframeAtPlayhead: Boolean = false,
    onSelect: () -> Unit,
    onValueChange: (Float) -> Unit,
    onReset: () -> Unit,
    onDragStart: (() -> Unit)? = null,
    format: String = "%.0f%s",
    step: Float? = null,
    wheelSelected: Boolean = false,
    ringDot: Boolean = false
) {
    // A tap on the row calls onSelect. The selected flag tints the row background, the label, and
    // the readout's border and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(if (selected) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable { onSelect() }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fader Label row
        Row(
            modifier = Modifier.width(88.dp).padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = label,
                color = if (selected) Color.White else Color.Gray,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false)
            )
            // Keyframe indicator dot
            if (keyframed || keyframeAtPlayhead) {
                // Without ringDot the dot is solid whenever the property is keyframed, so it looks
                // the same whether or not a keyframe sits at the playhead.
                Spacer(Modifier.width(4.dp))
                if (ringDot) Box(Modifier.size(5.dp).background(if (keyframeAtPlayhead) Color(0xFF00E5FF) else Color.Transparent, CircleShape).border(1.dp, Color(0xFF00E5FF), CircleShape))
                else Box(Modifier.size(5.dp).background(Color(0xFF00E5FF), CircleShape))
            }
        }

        // The wheel fills the width left between the 88dp label block and the 54dp readout. It
        // gets the display-unit value and range directly.
        ParameterDragWheel(
            value,
            label,
            onValueChange,
            false,
            wheelSelected,
            onDragStart,
            step,
            valueRange = range,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 4.dp)
        )

        // Value readout
        Box(
            modifier = Modifier
                .width(54.dp)
                .height(20.dp)
                .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                .border(0.5.dp, if (selected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // format receives the value and then the suffix. With the default "%.0f%s", 75.4 and
            // "%" read as "75%". String.format uses the default locale, so a format with decimals
            // may show a comma as the decimal mark.
            Text(
                text = String.format(format, value, suffix),
                color = Color(if (selected) 0xFF00E5FF else 0xFF1976D2),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

        Spacer(Modifier.width(4.dp))

        // Dedicated reset value action icon
        Box(
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onReset),
            contentAlignment = Alignment.Center
        ) {
            // The reset icon has its own click target inside the row. A tap on it calls onReset,
            // and its content description names the property, for example "Reset Volume".
            Icon(Icons.AutoMirrored.Filled.RotateLeft, contentDescription = "Reset $label", modifier = Modifier.size(13.dp), tint = if (selected) Color.LightGray else Color.Gray)
        }
    }
}
