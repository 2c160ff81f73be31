/*
 * Renders the editor's bottom panel for a layer's colour filter and adjustments, reading every
 * value from a flat map keyed "<layerId>_<property>" and writing each change back through
 * onParamChanged under the same key. FilterAdjustmentsPanel holds two local states: the preset
 * category and the focused property label. propKeyFor and propValFor turn that label into a bare
 * key and its stored value, which then drive onSelectProperty, the keyframe button, the graph card
 * and the Bezier panel. The body shows one of three views: the scrolling list built by
 * filterListContent, a TimelineGraphCard for the focused key, or a FlowCurvePanel for the keyframe
 * at or before the playhead. In the list, rows pass drags either to FilterScrubberRow, whose wheel
 * changes are added to the current value, or to GradientSlider, which reports absolute values
 * through handlers that read the latest value and callback via rememberUpdatedState.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ServiceHosts
import com.galbelia.app.filters.FilterCategory
import com.galbelia.app.filters.FilterPreset
import com.galbelia.app.filters.FilterRegistry
import com.galbelia.app.ui.editor.components.FlowCurvePanel
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.net.URLDecoder
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The caller owns showGraph and showFlowCurve; this panel only asks for changes through
 * onShowGraphChange and onShowFlowCurveChange, so the view switches only if the caller applies
 * them. Keyframe lookups take the bare property key, such as "contrast", while onParamChanged
 * takes the prefixed map key, such as "<layerId>_contrast". keyframeLayers is searched by layerId,
 * and a layer that is not found reads as having no keyframes.
 */
@Composable
fun FilterAdjustmentsPanel(
    layerId: String?,
    mediaUrl: String?,
    layerEffectParams: Map<String, Float>,
    onParamChanged: (String, Float) -> Unit,
    isPickerOpen: Boolean,
    onPickerActiveChanged: (Boolean) -> Unit,
    isPropertyActive: (String) -> Boolean = { false },
    hasKeyframeAtPlayhead: (String) -> Boolean = { false },
    onToggleKeyframe: (String, Float) -> Unit = { _, _ -> },
    showGraph: Boolean = false,
    showFlowCurve: Boolean = false,
    onShowGraphChange: ((Boolean) -> Unit)? = null,
    onShowFlowCurveChange: ((Boolean) -> Unit)? = null,
    onSaveToHistory: () -> Unit = {},
    onDismiss: () -> Unit,
    activeTab: String,
    onTabChanged: (String) -> Unit,
    onSelectProperty: (String) -> Unit = {},
    keyframeLayers: List<TimelineLayer> = emptyList(),
    playheadMs: Long = 0L,
    durationMs: Long = 30000L,
    zoomLevel: Dp = 10.dp,
    scrollState: ScrollState? = null,
    onPlayheadChanged: ((Long) -> Unit)? = null,
    onKeyframeEdited: ((String, Int, Float, Float, Float, Float) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // With no layer selected, a placeholder of the same 280dp height and rounded top takes the
    // panel's place, so the panel does not change height. Returning here means none of the state,
    // lookups or image loading below runs.
    if (layerId == null) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(Color(0xFF131318), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Shown only while layerId is null. Selecting a layer replaces this box with the full
            // panel on the next composition.
            Text(
                "Select a layer to apply filters & adjustments",
                color = Color.Gray,
                fontSize = 13.sp
            )
        }
        // Nothing after this point runs for a null layer, so the code below may treat layerId as
        // non-null.
        return
    }

    // The preset category starts as CINEMATIC. The whole MutableState is passed down rather than
    // its value, because the category chips in filterListContent write to it directly and that
    // write recomposes this panel.
    val activeCategoryState = remember { mutableStateOf(FilterCategory.CINEMATIC) }
    val activeCategory by activeCategoryState
    // The focused property is kept as its display label, such as "Temperature", not as a map key.
    // Every row compares against and writes these exact label strings, and propKeyFor must know
    // each label, so a renamed label has to change in all three places.
    val activePropertyState = remember { mutableStateOf("Temperature") }
    val activeProperty by activePropertyState
    val context = LocalContext.current

    // Effect params of this layer:
    val activeFilterId = layerEffectParams["${layerId}_filterType"]?.toInt() ?: 0
    // Each default here is the value resetAll writes, so a key that was never set reads the same
    // as a reset one: multipliers such as intensity, contrast and saturation default to 1, the
    // rest to 0. The preset id above is stored as a Float and truncated by toInt, so 3.0f reads as
    // preset 3 and a missing key as 0, the "Original" entry.
    val filterIntensity = layerEffectParams["${layerId}_filterIntensity"] ?: 1.0f
    val exposure = layerEffectParams["${layerId}_exposure"] ?: 0.0f
    val brightness = layerEffectParams["${layerId}_brightness"] ?: 0.0f
    val contrast = layerEffectParams["${layerId}_contrast"] ?: 1.0f
    val saturation = layerEffectParams["${layerId}_saturation"] ?: 1.0f
    val shadows = layerEffectParams["${layerId}_shadows"] ?: 0.0f
    val highlights = layerEffectParams["${layerId}_highlights"] ?: 0.0f
    val sharpen = layerEffectParams["${layerId}_sharpen"] ?: 0.0f
    val temperature = layerEffectParams["${layerId}_temperature"] ?: 0.0f
    val tint = layerEffectParams["${layerId}_tint"] ?: 0.0f
    val whites = layerEffectParams["${layerId}_whites"] ?: 0.0f
    val blacks = layerEffectParams["${layerId}_blacks"] ?: 0.0f

    // One loader is kept per Context. The VideoFrameDecoder factory lets a video URL decode to a
    // single frame, so the preset thumbnails can show a frame of a video layer as well as a still
    // image.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components {
                add(VideoFrameDecoder.Factory())
            }
            .build()
    }
    // Fallback thumbnail when the layer has no media URL; ServiceHosts names where it comes from.
    val thumbnailUrl = remember(mediaUrl) {
        // A non-blank URL is percent-decoded, so "a%20b" becomes "a b"; URLDecoder also turns '+'
        // into a space. If decoding throws, for example on a malformed "%" escape, the raw string
        // is used. A null or blank URL falls through to the fallback thumbnail.
        if (!mediaUrl.isNullOrBlank()) {
            try {
                URLDecoder.decode(mediaUrl, "UTF-8")
            } catch (e: Exception) {
                mediaUrl
            }
        } else {
            ServiceHosts.fallbackThumbnailUrl
        }
    }

    // The "Original" entry is built on every composition with the current category, so it appears
    // first in every category's list. Its id 0 is the "no preset" value: resetAll writes 0,
    // FilterStrengthItem hides the strength row for it, and getSimulatedColorFilter returns null
    // for it.
    val originalFilterPreset = FilterPreset(
        0,
        "Original",
        activeCategory,
        0xFF546E7A,
        0xFF37474F,
        "Bypass all preset filters."
    )
    // The list is rebuilt only when the category changes, and it keeps the Original entry created
    // at that moment. Preset ids must stay unique within one list, because the thumbnail row uses
    // the id as the lazy item key.
    val filtersList = remember(activeCategory) {
        listOf(originalFilterPreset) + FilterRegistry.filters.filter { it.category == activeCategory }
    }

    // The focused label resolves to a key and a raw stored value. For "Contrast" this gives key
    // "contrast" and a multiplier such as 1.2, not the 20 shown in the row, so the keyframe button
    // stores the raw value.
    val activeKey = propKeyFor(activeProperty)
    val activeValue = propValFor(
        filterIntensity, temperature, tint, exposure, brightness, contrast, saturation, highlights, shadows, whites, blacks, sharpen, activeProperty
    )

    // Runs on first composition, which reports "temperature" for the default label, and again only
    // when the focused key changes. Clicking a row that is already focused does not call
    // onSelectProperty a second time.
    LaunchedEffect(activeKey) {
        onSelectProperty(activeKey)
    }

    // Either flag outlines the diamond in cyan; only keyframeAtPlayhead also fills it and tints its circle.
    val active = isPropertyActive(activeKey)
    val keyframeAtPlayhead = hasKeyframeAtPlayhead(activeKey)

    // The height is fixed at 280dp, the same as the no-layer placeholder. The clip keeps the child
    // views inside the rounded top corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            // Swallows taps so they don't reach the content below the panel
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {}
    ) {
        // weight(1f) makes this row take all of the 280dp column, so the rail and the chosen view
        // share its full height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // --- Left Rail (46dp) ---
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F))
                    .drawBehind {
                        // Draws a 1dp divider along the rail's right edge, behind the buttons and
                        // inside the rail's own 46dp width.
                        drawLine(
                            color = Color(0xFF1E1E26),
                            start = Offset(size.width, 0f),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Back button
                IconButton(
                    onClick = {
                        if (showGraph) {
                            // The back button closes the open view first: the graph, then the
                            // Bezier panel. onDismiss runs only when neither is open, so one press
                            // never closes both a view and the panel.
                            onShowGraphChange?.invoke(false)
                        } else if (showFlowCurve) {
                            onShowFlowCurveChange?.invoke(false)
                        } else {
                            onDismiss()
                        }
                    },
                    modifier = Modifier.size(24.dp)
                ) {
                    // Draws the back arrow at 14dp inside the 24dp button.
                    SvgIcon("back", size = 14)
                }

                // 1dp separator between the rail buttons; the 12dp spacing of the rail column puts
                // equal gaps around it.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Add Keyframe button
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(if (keyframeAtPlayhead) Color(0xFF00E5FF).copy(alpha = 0.2f) else Color.Transparent)
                        .clickable {
                            // onSaveToHistory runs before the current value of the selected property is
                            // sent under activeKey. The Bezier edit at 443 uses the same order.
                            onSaveToHistory()
                            onToggleKeyframe(activeKey, activeValue)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (keyframeAtPlayhead) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (keyframeAtPlayhead || active) Color(0xFF00E5FF) else Color.Gray)
                    )
                }

                // Same separator, here between the keyframe button and the view toggles.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // L Curve toggle button
                Column(
                    modifier = Modifier
                        .clickable {
                            // Opening the graph first asks for the Bezier panel to close, so the
                            // two views are not requested at once. If the caller still ends up
                            // with both flags true, the graph is shown, because that branch is
                            // tested first below.
                            if (!showGraph) {
                                onShowFlowCurveChange?.invoke(false)
                            }
                            // Asks for the opposite of the current flag, so repeated taps open and
                            // close the graph.
                            onShowGraphChange?.invoke(!showGraph)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon's border and line use the accent colour while the graph is open and
                    // grey otherwise.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(
                                1.5.dp,
                                if (showGraph) AppSettings.accentColor else Color.Gray,
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The line is drawn from bottom-left to top-right, inset by 2dp, inside
                        // the 16dp bordered box.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val padding = 2.dp.toPx()
                            val iconColor = if (showGraph) AppSettings.accentColor else Color.Gray
                            drawLine(
                                color = iconColor,
                                start = Offset(padding, size.height - padding),
                                end = Offset(size.width - padding, padding),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }
                }

                // Separator between the two view toggles.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Bezier toggle button
                Column(
                    modifier = Modifier
                        .clickable {
                            // Mirrors the graph toggle: opening the Bezier panel first asks for
                            // the graph to close, then flips its own flag.
                            if (!showFlowCurve) {
                                onShowGraphChange?.invoke(false)
                            }
                            onShowFlowCurveChange?.invoke(!showFlowCurve)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon's border and curve use the accent colour while the Bezier panel is
                    // open.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(
                                1.5.dp,
                                if (showFlowCurve) AppSettings.accentColor else Color.Gray,
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Draws a small cubic curve with dots at its two control points, as an
                        // icon for the Bezier panel.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val padding = 2.dp.toPx()
                            val strokeColor = if (showFlowCurve) AppSettings.accentColor else Color.Gray
                            val sw = 1.5.dp.toPx()
                            // The curve starts at bottom-left and ends at top-right. Its control
                            // points sit at 42% and 58% of the width, the same x values
                            // FlowCurvePanel gets below when no keyframe exists.
                            val path = Path().apply {
                                moveTo(padding, size.height - padding)
                                cubicTo(
                                    size.width * 0.42f, size.height - padding,
                                    size.width * 0.58f, padding,
                                    size.width - padding, padding
                                )
                            }
                            drawPath(path, strokeColor, style = Stroke(width = sw))
                            // The two dots are drawn at the control points, with radius equal to
                            // the stroke width.
                            drawCircle(strokeColor, sw, Offset(size.width * 0.42f, size.height - padding))
                            drawCircle(strokeColor, sw, Offset(size.width * 0.58f, padding))
                        }
                    }
                }
            }

            // The scrolling list is shown only when neither view is open. Otherwise the graph or
            // the Bezier panel takes the same space to the right of the rail.
            if (!showGraph && !showFlowCurve) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    // Header bar
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Header title; the Spacer after it pushes the Reset button to the right
                        // edge.
                        Text(
                            text = "Filter & Adjustment",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.weight(1f))
                        // Reset asks onSaveToHistory first and then writes every default for this
                        // layer, including preset id 0.
                        TextButton(
                            onClick = { resetAll(onSaveToHistory, onParamChanged, layerId) },
                            modifier = Modifier.height(22.dp),
                            contentPadding = PaddingValues(horizontal = 4.dp)
                        ) { Icon(Icons.Filled.Refresh, null, tint = Color(0xFF00D4FF), modifier = Modifier.size(10.dp)); Text("Reset", fontSize = 10.sp, color = Color(0xFF00D4FF)) }
                    }

                    // --- Filter & Adjustment scrollable content list ---
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The category and focus states are passed as MutableState objects, so
                        // rows deep in the list change them in place and the panel recomposes with
                        // the new filters list and focused key.
                        filterListContent(
                            activeTab,
                            onTabChanged,
                            activeCategoryState,
                            filtersList,
                            activeFilterId,
                            onParamChanged,
                            layerId,
                            thumbnailUrl,
                            imageLoader,
                            filterIntensity,
                            isPropertyActive,
                            hasKeyframeAtPlayhead,
                            onSaveToHistory,
                            activePropertyState,
                            isPickerOpen,
                            onPickerActiveChanged,
                            temperature,
                            tint,
                            exposure,
                            brightness,
                            contrast,
                            saturation,
                            highlights,
                            shadows,
                            whites,
                            blacks,
                            sharpen
                        )
                    }
                }
            } else if (showGraph) {
                // --- Left Curve Graph ---
                val layer = keyframeLayers.find { it.id == layerId }
                // Contrast and saturation are stored as multipliers whose neutral value is 1, so
                // the graph gets 1 as its default for them and 0 for every other key.
                val defaultValue = if (activeKey == "contrast" || activeKey == "saturation") 1.0f else 0.0f
                // An empty track is used when the layer is missing from keyframeLayers or has no
                // keyframes for the focused key.
                val localTrack = layer?.keyframes?.get(activeKey) ?: emptyList()

                // When the caller passes no ScrollState, a local one is remembered. The graph's
                // edit callback is given the focused key here, so TimelineGraphCard reports only
                // the index and the four control values.
                TimelineGraphCard(
                    playheadMs,
                    durationMs,
                    activeProperty,
                    activeKey,
                    localTrack,
                    zoomLevel,
                    scrollState ?: rememberScrollState(),
                    16.dp,
                    16.dp,
                    { onShowGraphChange?.invoke(false) },
                    { ms -> onPlayheadChanged?.invoke(ms) },
                    { index, cp1x, cp1y, cp2x, cp2y ->
                        onKeyframeEdited?.invoke(activeKey, index, cp1x, cp1y, cp2x, cp2y)
                    },
                    onSaveToHistory,
                    defaultValue,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            } else if (showFlowCurve) {
                // --- Right Curve Graph ---
                val layer = keyframeLayers.find { it.id == layerId }
                // The Bezier panel works on the focused key's keyframe track of this layer; it is
                // empty when no such track exists.
                val track = layer?.keyframes?.get(activeKey) ?: emptyList()
                // Last keyframe at or before the playhead, or the first one if none is
                val keyframeIndex = remember(playheadMs, track) {
                    // With keyframes at 0, 1000 and 2000 ms and the playhead at 1500, indexOfLast
                    // gives 1. Before the first keyframe, or with an empty track, it gives -1,
                    // which becomes 0.
                    val lastPassed = track.indexOfLast { it.timeMs <= playheadMs }
                    if (lastPassed < 0 || lastPassed >= track.size) 0 else lastPassed
                }
                // For an empty track getOrNull(0) gives null, so FlowCurvePanel receives the
                // default control points below.
                val passedKeyframe = remember(track, keyframeIndex) { track.getOrNull(keyframeIndex) }
                // With no keyframe the panel shows handles at (0.42, 0) and (0.58, 1).
                FlowCurvePanel(
                    activeProperty,
                    passedKeyframe?.cp1x ?: 0.42f,
                    passedKeyframe?.cp1y ?: 0.0f,
                    passedKeyframe?.cp2x ?: 0.58f,
                    passedKeyframe?.cp2y ?: 1.0f,
                    { cp1x, cp1y, cp2x, cp2y ->
                        if (keyframeIndex in track.indices) {
                            // The range check drops edits when the track is empty, since index 0
                            // then has no keyframe. History is saved before each accepted edit.
                            onSaveToHistory()
                            onKeyframeEdited?.invoke(activeKey, keyframeIndex, cp1x, cp1y, cp2x, cp2y)
                        }
                    },
                    { onShowFlowCurveChange?.invoke(false) },
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

/**
 * The panel's named icons. "back" is the only name the panel uses: the back arrow of the left
 * rail, drawn at the given size in dp.
 */
@Composable
private fun SvgIcon(name: String, size: Int) {
    // Back arrow icon
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        modifier = Modifier.size(size.dp),
        tint = Color.White,
    )
}

// "Reset All" button label. RowScope as receiver lets it fill a Material3 button's content slot.
@Composable
private fun RowScope.ResetAllLabel() {
    Text(
        text = "Reset All",
        color = Color.Gray,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}

// Top-level helpers for the filter adjustments panel: state readers, a property-key and value lookup keyed by
// adjustment label, a reset routine, and the lazy-list item builders with their click handlers.

internal fun getCategory(state: androidx.compose.runtime.MutableState<FilterCategory>): FilterCategory = state.value

internal fun getCategoryName(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * Maps a panel label to the bare property key that callers join as "${prefix}_key". Any label not
 * listed, including a misspelt one, falls back to "temperature" instead of failing, so new labels
 * must be added here and in propValFor together.
 */
private fun propKeyFor(label: String) = when (label) {
    "Filter Strength" -> "filterIntensity"
    "Exposure" -> "exposure"
    "Brightness" -> "brightness"
    "Contrast" -> "contrast"
    "Saturation" -> "saturation"
    "Shadows" -> "shadows"
    "Highlights" -> "highlights"
    "Sharpen" -> "sharpen"
    "Temperature" -> "temperature"
    "Tint" -> "tint"
    "Whites" -> "whites"
    "Blacks" -> "blacks"
    else -> "temperature"
}

/**
 * Uses the same label set and the same "temperature" fallback as propKeyFor, so a key and its
 * value always stay paired for any label.
 */
private fun propValFor(
    filterIntensity: Float, temp: Float, tint: Float, exposure: Float, brightness: Float,
    contrast: Float, saturation: Float, highlights: Float, shadows: Float,
    whites: Float, blacks: Float, sharpen: Float, label: String
) = when (label) {
    "Filter Strength" -> filterIntensity
    "Exposure" -> exposure
    "Brightness" -> brightness
    "Contrast" -> contrast
    "Saturation" -> saturation
    "Shadows" -> shadows
    "Highlights" -> highlights
    "Sharpen" -> sharpen
    "Temperature" -> temp
    "Tint" -> tint
    "Whites" -> whites
    "Blacks" -> blacks
    else -> temp
}

/**
 * Writes the same defaults the panel reads for missing keys, so after a reset every row shows its
 * neutral value and the preset returns to Original (id 0). Each of the 13 keys goes through a
 * separate call to set, so the caller receives 13 separate changes.
 */
private fun resetAll(
    apply: () -> Unit,
    set: (String, Float) -> Unit,
    prefix: String
) {
    // The history callback runs before any value changes, so what it records is the state before
    // the reset.
    apply()
    set("${prefix}_filterType", 0f)
    set("${prefix}_filterIntensity", 1f)
    set("${prefix}_exposure", 0f)
    set("${prefix}_brightness", 0f)
    set("${prefix}_contrast", 1f)
    set("${prefix}_saturation", 1f)
    set("${prefix}_shadows", 0f)
    set("${prefix}_highlights", 0f)
    set("${prefix}_sharpen", 0f)
    set("${prefix}_temperature", 0f)
    set("${prefix}_tint", 0f)
    set("${prefix}_whites", 0f)
    set("${prefix}_blacks", 0f)
}

private fun filterStrengthChangeLambda(apply: () -> Unit, set: (String, Float) -> Unit, k: String, v: Float) { apply(); set(k, v) }

/**
 * The list under the panel's header: the tab row, then either the category chips, the preset
 * thumbnails and the strength row ("Filters"), or the eyedropper and one row per adjustment.
 * Every row writes "<prefix>_<key>" through set; hasKeyframe and hasKeyframeAtPlayhead take the
 * bare key.
 */
private fun LazyListScope.filterListContent(
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    selectedCategory: MutableState<FilterCategory>,
    filters: List<FilterPreset>,
    selectedFilterType: Int,
    set: (String, Float) -> Unit,
    prefix: String,
    uri: String?,
    imageLoader: ImageLoader,
    filterIntensity: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
    isPickerActive: Boolean,
    onPickerActiveChanged: (Boolean) -> Unit,
    temp: Float,
    tint: Float,
    exposure: Float,
    brightness: Float,
    contrast: Float,
    saturation: Float,
    highlights: Float,
    shadows: Float,
    whites: Float,
    blacks: Float,
    sharpen: Float
) {
    // The tab row is always the list's first item, on both tabs.
    item {
        FilterTabRow(activeTab = selectedTab, onTabChanged = onTabSelected)
    }
    // Only the exact string "Filters" shows the preset view. Any other tab value, including
    // "Adjustments", shows the adjustment rows.
    if (selectedTab == "Filters") {
        item {
            // Writing the category state recomposes the panel, which rebuilds filtersList for the
            // new category. The selected preset id is not changed.
            FilterCategorySelector(selectedCategory = getCategory(selectedCategory)) { newCat ->
                selectedCategory.value = newCat
            }
        }
        item {
            // The chosen preset id is stored as a Float under the shared filterType key. For
            // example, id 3 is stored as 3.0f.
            PremiumFilterList(
                filters = filters, selectedFilterType = selectedFilterType,
                onFilterSelected = { index -> set("${prefix}_filterType", index.toFloat()) },
                sampleUri = uri, imageLoader = imageLoader
            )
        }
        // The strength row takes the preset id so it can show a hint instead of the scrubber when
        // no preset is chosen.
        item {
            FilterStrengthItem(selectedFilterType, filterIntensity, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty)
        }
    } else {
        item {
            // The eyedropper is built only on the Adjustment tab.
            EyedropperItem(isPickerActive = isPickerActive, onPickerActiveChanged = onPickerActiveChanged)
        }
        // The temperature and tint rows use the gradient slider and take no onSaveToHistory, so
        // their edits do not call it. The rows below pass it as the drag-end callback.
        item { TemperatureAdjustmentItem(temp, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, activeProperty) }
        item { TintAdjustmentItem(tint, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, activeProperty) }
        // From here on every row is a FilterScrubberRow. The wheel's change is added to the row's
        // current value and clamped, then written under "<prefix>_<key>".
        item { ExposureAdjustmentItem(exposure, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { BrightnessAdjustmentItem(brightness, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { FilterContrastItem(contrast, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { FilterSaturationItem(saturation, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { HighlightsScrubberItem(highlights, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { ShadowsScrubberItem(shadows, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { WhitesScrubberItem(whites, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { BlacksScrubberItem(blacks, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
        item { SharpenScrubberItem(sharpen, hasKeyframe, hasKeyframeAtPlayhead, set, prefix, onSaveToHistory, activeProperty) }
    }
}

/** Category chips above the preset thumbnails; the chosen category goes to onCategorySelected. */
@Composable
private fun FilterCategorySelector(
    selectedCategory: FilterCategory,
    onCategorySelected: (FilterCategory) -> Unit
) {
    // The chips scroll sideways when they do not fit. The scroll position is remembered inside
    // this item.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // One chip per enum entry, in declaration order. A chip is active when its entry equals
        // the category passed in.
        FilterCategory.entries.forEach { category ->
            val isActive = category == selectedCategory
            Box(
                modifier = Modifier
                    .height(22.dp)
                    .background(if (isActive) Color(0xFF242434) else Color(0xFF101018), RoundedCornerShape(11.dp))
                    .border(0.8.dp, if (isActive) AppSettings.accentColor else Color(0xFF1E1E26), RoundedCornerShape(11.dp))
                    .clickable { onCategorySelected(category) }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The active chip's label is white and bold; the others are grey.
                Text(category.displayName, color = if (isActive) Color.White else Color.Gray, fontSize = 10.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/**
 * One thumbnail card per preset: the sample picture (a frame of the layer's media, or the
 * fallback picture) tinted by getSimulatedColorFilter over the preset's gradient. A tap reports
 * the preset's id.
 */
@Composable
private fun PremiumFilterList(
    filters: List<FilterPreset>,
    selectedFilterType: Int,
    onFilterSelected: (Int) -> Unit,
    sampleUri: String?,
    imageLoader: ImageLoader
) {
    // Context for building the Coil request inside the effect below.
    val context = LocalContext.current
    // Loaded once and shared by every card; a failed load leaves the gradients alone.
    var sample by remember(sampleUri) { mutableStateOf<ImageBitmap?>(null) }
    // Reloads when the URL or the loader changes. The request asks for a 120px image, and
    // allowHardware(false) asks Coil for a non-hardware bitmap, which is then converted with
    // asImageBitmap.
    LaunchedEffect(sampleUri, imageLoader) {
        val request = ImageRequest.Builder(context).data(sampleUri).size(120).allowHardware(false).build()
        // A failed or cancelled load is not a SuccessResult, so sample stays null and each card
        // shows only its gradient.
        sample = (imageLoader.execute(request) as? SuccessResult)?.drawable?.toBitmap()?.asImageBitmap()
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by preset id, so ids must be unique within the list. The Original entry
        // uses 0.
        items(filters, key = { it.id }) { preset ->
            val isSelected = preset.id == selectedFilterType
            Column(
                modifier = Modifier.width(56.dp).clickable { onFilterSelected(preset.id) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The gradient is the card's background. The sample picture, once loaded, covers
                // it completely because of ContentScale.Crop.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Brush.linearGradient(listOf(Color(preset.colorStartHex), Color(preset.colorEndHex))))
                        .border(if (isSelected) 2.dp else 0.5.dp, if (isSelected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                ) {
                    sample?.let {
                        // Each card tints the shared sample with its own preset's filter. Id 0
                        // gets null, so the Original card shows the picture untinted.
                        Image(it, contentDescription = null, contentScale = ContentScale.Crop, colorFilter = getSimulatedColorFilter(preset.id), modifier = Modifier.fillMaxSize())
                    }
                }
                // Names longer than the 56dp card end in an ellipsis on one line.
                Text(preset.name, color = if (isSelected) Color.White else Color.Gray, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

private fun filterApplyLambda(
    imageUris: List<String>, apply: () -> Unit,
    applyContrast: ((String, Int, Float, Float, Float, Float) -> Unit)?,
    prefix: String, selectedFilterType: Int,
    temp: Float, tint: Float, exposure: Float, brightness: Float
) {
    if (imageUris.isNotEmpty()) {
        apply()
        applyContrast?.invoke(prefix, selectedFilterType, temp, tint, exposure, brightness)
    }
}

/**
 * The two names are the exact strings filterListContent compares against, so renaming a tab needs
 * the same change there. A tap reports the tab's name.
 */
@Suppress("DEPRECATION")
@Composable
internal fun LazyItemScope.FilterTabRow(
    activeTab: String,
    onTabChanged: (String) -> Unit
) {
    val dynamicTabs = listOf("Adjustments", "Filters")
    
    // A 28dp bar with a 2dp inner padding, in which each tab fills an equal share.
    Row(modifier = Modifier.fillMaxWidth().height(28.dp).background(Color(0xFF101018), RoundedCornerShape(6.dp)).border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(6.dp)).padding(2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        dynamicTabs.forEach { tabName ->
            val isActive = activeTab == tabName
            // Each tab takes half the width. The active one gets a filled background and a border;
            // the others are transparent.
            Box(modifier = Modifier.weight(1f).fillMaxHeight().background(if (isActive) Color(0xFF242434) else Color.Transparent, RoundedCornerShape(4.dp)).border(0.8.dp, if (isActive) Color(0xFF38384E) else Color.Transparent, RoundedCornerShape(4.dp)).clickable { onTabChanged(tabName) }, contentAlignment = Alignment.Center) {
                Text(text = tabName, color = if (isActive) AppSettings.accentColor else Color.Gray, fontSize = 10.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium, textAlign = TextAlign.Center)
            }
        }
    }
}

// Lazy list item: filter strength scrubber, or a hint when no filter preset is selected.
@Composable
internal fun LazyItemScope.FilterStrengthItem(
    filterType: Int,
    filterIntensity: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    // A 4dp gap between the preset thumbnails and this row.
    Spacer(modifier = Modifier.height(4.dp))
    // Only a real preset (id above 0) can have a strength. Original, id 0, shows the hint instead.
    if (filterType > 0) {
        // Strength is stored as 0..1 and shown as 0..100%. A stored 0.5 shows 50%; a wheel change
        // of +10 adds 0.1, storing 0.6; the result is clamped to 0..1. Reset writes 1.0, or 100%.
        FilterScrubberRow(
            "Filter Strength",
            filterIntensity * 100f,
            0f..100f,
            "%",
            activeProperty.value == "Filter Strength",
            hasKeyframe("filterIntensity"),
            hasKeyframeAtPlayhead("filterIntensity"),
            { activeProperty.value = "Filter Strength" },
            { df -> onParamChanged("${selectedLayerId}_filterIntensity", (filterIntensity + df * 0.01f).coerceIn(0f, 1f)) },
            { onParamChanged("${selectedLayerId}_filterIntensity", 1.0f) },
            onSaveToHistory
        )
    } else {
        // Shown for Original, in place of the scrubber row, at the same 32dp height.
        Box(modifier = Modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.Center) {
            Text("Select a filter preset to customize its strength", color = Color.DarkGray, fontSize = 10.sp)
        }
    }
}

/** Composable for temperature layer adjustment option. */
@Composable
internal fun TemperatureAdjustmentItem(
    temperature: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    activeProperty: MutableState<String>,
) {
    // The slider reports absolute values in -100..100, which are written as they are, without
    // adding to the current value. The write lambdas are remembered per callback and layer id, so
    // they are rebuilt when the layer changes.
    AdjustmentGradientSliderItem(
        label = "Temperature",
        value = temperature,
        valueRange = -100f..100f,
        extra = 0f,
        gradientBrush = Brush.horizontalGradient(
            listOf(Color(0xFF29B6F6), Color(0xFFFFA726)),
        ),
        active = activeProperty.value == "Temperature",
        hasSecondHandle = hasKeyframe("temperature"),
        isFlatParameter = hasKeyframeAtPlayhead("temperature"),
        onClick = remember { { activeProperty.value = "Temperature" } },
        onValueChange = remember(onParamChanged, selectedLayerId) { { value -> onParamChanged("${selectedLayerId}_temperature", value) } },
        onReset = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_temperature", 0f) } },
    )
}

/** Composable for tint layer adjustment option. */
@Composable
internal fun TintAdjustmentItem(
    tint: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    activeProperty: MutableState<String>,
) {
    // Same as the temperature row: absolute values in -100..100, reset to 0, no history callback.
    AdjustmentGradientSliderItem(
        label = "Tint",
        value = tint,
        valueRange = -100f..100f,
        extra = 0f,
        gradientBrush = Brush.horizontalGradient(
            listOf(Color(0xFF66BB6A), Color(0xFFAB47BC)),
        ),
        active = activeProperty.value == "Tint",
        hasSecondHandle = hasKeyframe("tint"),
        isFlatParameter = hasKeyframeAtPlayhead("tint"),
        onClick = remember { { activeProperty.value = "Tint" } },
        onValueChange = remember(onParamChanged, selectedLayerId) { { value -> onParamChanged("${selectedLayerId}_tint", value) } },
        onReset = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_tint", 0f) } },
    )
}

/** Composable for exposure layer adjustment option. */
@Composable
internal fun ExposureAdjustmentItem(
    exposure: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
) {
    // The change lambda is remembered with exposure as a key, so it is rebuilt for each new value
    // and always adds to the current one. From 90, a change of +20 clamps to 100.
    FilterScrubberRow(
        label = "Exposure",
        value = exposure,
        range = -100f..100f,
        unit = "",
        isActive = activeProperty.value == "Exposure",
        isChanged = hasKeyframe("exposure"),
        isLinked = hasKeyframeAtPlayhead("exposure"),
        onLabelClick = remember { { activeProperty.value = "Exposure" } },
        onValueChange = remember(onParamChanged, selectedLayerId, exposure) { { delta -> onParamChanged("${selectedLayerId}_exposure", (exposure + delta).coerceIn(-100f, 100f)) } },
        onReset = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_exposure", 0f) } },
        onDragFinished = onSaveToHistory,
    )
}

/** Composable for brightness layer adjustment option. */
@Composable
internal fun BrightnessAdjustmentItem(
    brightness: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
) {
    // Like exposure: the wheel's change is added to the current brightness and clamped to
    // -100..100. From -95, a change of -10 stores -100. Reset writes 0.
    FilterScrubberRow(
        label = "Brightness",
        value = brightness,
        range = -100f..100f,
        unit = "",
        isActive = activeProperty.value == "Brightness",
        isChanged = hasKeyframe("brightness"),
        isLinked = hasKeyframeAtPlayhead("brightness"),
        onLabelClick = remember { { activeProperty.value = "Brightness" } },
        onValueChange = remember(onParamChanged, selectedLayerId, brightness) { { delta -> onParamChanged("${selectedLayerId}_brightness", (brightness + delta).coerceIn(-100f, 100f)) } },
        onReset = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_brightness", 0f) } },
        onDragFinished = onSaveToHistory,
    )
}

/**
 * FilterContrastItem: Scrubber row for adjusting the layer Contrast.
 * The 0.0x to 2.0x multiplier is shown as -100% to 100% in the UI.
 */
@Suppress("DEPRECATION")
@Composable
internal fun LazyItemScope.FilterContrastItem(
    contrast: Float,
    hasKeyframe: (propId: String) -> Boolean,
    hasKeyframeAtPlayhead: (propId: String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    // A stored 1.2 shows as 20 and a stored 0.5 as -50, so neutral contrast 1.0 reads as 0.
    val uiValue = (contrast - 1.0f) * 100f
    val uiRange = -100f..100f
    val isSelected = activeProperty.value == "Contrast"

    // The wheel's change is in display units, so it is scaled by 0.01 before being added. From
    // 1.2, a change of +10 stores 1.3. The 0..2 clamp is the -100..100 display range, and reset
    // writes 1, shown as 0%.
    FilterScrubberRow(
        label = "Contrast",
        value = uiValue,
        range = uiRange,
        unit = "%",
        isActive = isSelected,
        isChanged = hasKeyframe("contrast"),
        isLinked = hasKeyframeAtPlayhead("contrast"),
        onLabelClick = { activeProperty.value = "Contrast" },
        onValueChange = { delta ->
            val realDelta = delta * 0.01f
            val finalVal = (contrast + realDelta).coerceIn(0f, 2.0f)
            onParamChanged("${selectedLayerId}_contrast", finalVal)
        },
        onReset = {
            onParamChanged("${selectedLayerId}_contrast", 1f)
        },
        onDragFinished = onSaveToHistory
    )
}

/**
 * FilterSaturationItem: Scrubber row for adjusting the layer Saturation.
 * The 0.0x to 2.0x multiplier is shown as -100% to 100% in the UI.
 */
@Suppress("DEPRECATION")
@Composable
internal fun LazyItemScope.FilterSaturationItem(
    saturation: Float,
    hasKeyframe: (propId: String) -> Boolean,
    hasKeyframeAtPlayhead: (propId: String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    // Same mapping as contrast: a stored 0.7 shows as -30, and neutral 1.0 shows as 0.
    val uiValue = (saturation - 1.0f) * 100f
    val uiRange = -100f..100f
    val isSelected = activeProperty.value == "Saturation"

    // From 0.7, a change of -40 gives 0.3. From 0.2, a change of -50 clamps to 0, the -100 display
    // limit.
    FilterScrubberRow(
        label = "Saturation",
        value = uiValue,
        range = uiRange,
        unit = "%",
        isActive = isSelected,
        isChanged = hasKeyframe("saturation"),
        isLinked = hasKeyframeAtPlayhead("saturation"),
        onLabelClick = { activeProperty.value = "Saturation" },
        onValueChange = { delta ->
            val realDelta = delta * 0.01f
            val finalVal = (saturation + realDelta).coerceIn(0f, 2.0f)
            onParamChanged("${selectedLayerId}_saturation", finalVal)
        },
        onReset = {
            onParamChanged("${selectedLayerId}_saturation", 1f)
        },
        onDragFinished = onSaveToHistory
    )
}

/**
 * The keyframe lookups take the bare key "highlights", while onParamChanged takes the key with the
 * layer prefix.
 */
@Composable
private fun LazyItemScope.HighlightsScrubberItem(
    highlights: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
) {
    // Focus is matched by display name, so isActive and onLabelClick must use the same string.
    // Reset writes 0, the range's centre; dragging 20 from 90 stores 100.
    FilterScrubberRow(
        label = "Highlights",
        value = highlights,
        range = -100f..100f,
        unit = "",
        isActive = activeProperty.value == "Highlights",
        isChanged = hasKeyframe("highlights"),
        isLinked = hasKeyframeAtPlayhead("highlights"),
        onLabelClick = { activeProperty.value = "Highlights" },
        // The scrubber's amount is added to the current value and clamped to the range.
        onValueChange = { d -> onParamChanged("${selectedLayerId}_highlights", (highlights + d).coerceIn(-100f, 100f)) },
        onReset = { onParamChanged("${selectedLayerId}_highlights", 0f) },
        onDragFinished = onSaveToHistory,
    )
}

/**
 * Same pattern as Highlights, for the "shadows" key: the bare key for keyframe lookups and the
 * prefixed key for writes.
 */
@Composable
private fun LazyItemScope.ShadowsScrubberItem(
    shadows: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
) {
    // Focus is matched by display name, so isActive and onLabelClick must share one string.
    // Reset writes 0, the range's centre; dragging -30 from -80 stores -100.
    FilterScrubberRow(
        label = "Shadows",
        value = shadows,
        range = -100f..100f,
        unit = "",
        isActive = activeProperty.value == "Shadows",
        isChanged = hasKeyframe("shadows"),
        isLinked = hasKeyframeAtPlayhead("shadows"),
        onLabelClick = { activeProperty.value = "Shadows" },
        // The scrubber's amount is added to the current value and clamped to the range.
        onValueChange = { d -> onParamChanged("${selectedLayerId}_shadows", (shadows + d).coerceIn(-100f, 100f)) },
        onReset = { onParamChanged("${selectedLayerId}_shadows", 0f) },
        onDragFinished = onSaveToHistory,
    )
}

/**
 * Same pattern as Highlights, for the "whites" key.
 */
@Composable
private fun LazyItemScope.WhitesScrubberItem(
    whites: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
) {
    // Focus is matched by display name, so isActive and onLabelClick must share one string.
    // Reset writes 0, the range's centre; dragging 15 from 95 stores 100.
    FilterScrubberRow(
        label = "Whites",
        value = whites,
        range = -100f..100f,
        unit = "",
        isActive = activeProperty.value == "Whites",
        isChanged = hasKeyframe("whites"),
        isLinked = hasKeyframeAtPlayhead("whites"),
        onLabelClick = { activeProperty.value = "Whites" },
        // The scrubber's amount is added to the current value and clamped to the range.
        onValueChange = { d -> onParamChanged("${selectedLayerId}_whites", (whites + d).coerceIn(-100f, 100f)) },
        onReset = { onParamChanged("${selectedLayerId}_whites", 0f) },
        onDragFinished = onSaveToHistory,
    )
}

/**
 * Same pattern as Highlights, for the "blacks" key.
 */
@Composable
private fun LazyItemScope.BlacksScrubberItem(
    blacks: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>,
) {
    // Focus is matched by display name, so isActive and onLabelClick must share one string.
    // Reset writes 0, the range's centre; dragging -10 from -95 stores -100.
    FilterScrubberRow(
        label = "Blacks",
        value = blacks,
        range = -100f..100f,
        unit = "",
        isActive = activeProperty.value == "Blacks",
        isChanged = hasKeyframe("blacks"),
        isLinked = hasKeyframeAtPlayhead("blacks"),
        onLabelClick = { activeProperty.value = "Blacks" },
        // The scrubber's amount is added to the current value and clamped to the range.
        onValueChange = { d -> onParamChanged("${selectedLayerId}_blacks", (blacks + d).coerceIn(-100f, 100f)) },
        onReset = { onParamChanged("${selectedLayerId}_blacks", 0f) },
        onDragFinished = onSaveToHistory,
    )
}

@Composable
internal fun LazyItemScope.SharpenScrubberItem(
    sharpen: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    // Unlike the other scrubbers, sharpen runs from 0 to 100, so reset writes the range's start.
    // From 95, a change of +10 stores 100; from 3, a change of -5 stores 0.
    FilterScrubberRow(
        label = "Sharpen",
        value = sharpen,
        range = 0f..100f,
        unit = "",
        isActive = activeProperty.value == "Sharpen",
        isChanged = hasKeyframe("sharpen"),
        isLinked = hasKeyframeAtPlayhead("sharpen"),
        onLabelClick = { activeProperty.value = "Sharpen" },
        onValueChange = { delta -> onParamChanged("${selectedLayerId}_sharpen", (sharpen + delta).coerceIn(0f, 100f)) },
        onReset = { onParamChanged("${selectedLayerId}_sharpen", 0f) },
        onDragFinished = onSaveToHistory
    )
}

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
    // A tap anywhere on the row outside the wheel and the reset button calls onLabelClick, which
    // focuses this property. The focused row gets a tinted background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(if (isActive) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable(onClick = onLabelClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label column is 88dp wide, the same as in AdjustmentGradientSliderItem, so wheels
        // and sliders line up in one column.
        Row(modifier = Modifier.width(88.dp).padding(end = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = label, color = if (isActive) Color.White else Color.Gray, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            // The cyan dot shows when either flag is set. Both flags give the same dot.
            if (isChanged || isLinked) { Spacer(modifier = Modifier.width(4.dp)); Box(modifier = Modifier.size(5.dp).background(Color(0xFF00E5FF), CircleShape)) }
        }
        // The wheel gets the displayed value and range. Whatever it passes to onValueChange goes
        // straight to the row's caller, and the item composables above add it to their current
        // value. onDragFinished is where those rows pass onSaveToHistory.
        ParameterDragWheel(value, label, onValueChange, false, false, onDragFinished, valueRange = range, modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
        // The badge rounds to a whole number and appends the unit, so 49.6 with "%" shows "50%".
        // String.format uses the default locale.
        Box(
            modifier = Modifier.width(54.dp).height(20.dp).background(Color(0xFF131318), RoundedCornerShape(4.dp)).border(0.5.dp, if (isActive) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) { Text(String.format("%.0f%s", value, unit), color = Color(if (isActive) 0xFF00E5FF else 0xFF1976D2), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
        // A 4dp gap between the value badge and the reset icon.
        Spacer(modifier = Modifier.width(4.dp))
        // Reset has its own 20dp click target. Only onReset is called, with no history save.
        Box(modifier = Modifier.size(20.dp).clickable(onClick = onReset), contentAlignment = Alignment.Center) { Icon(Icons.Default.RotateLeft, contentDescription = "Reset $label", tint = if (isActive) Color.LightGray else Color.Gray, modifier = Modifier.size(13.dp)) }
    }
}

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
    // The same layout as FilterScrubberRow, but with a GradientSlider in place of the drag wheel,
    // and no unit or drag-end callback.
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
            // The label is white when the row is focused and grey otherwise; long labels end in an
            // ellipsis.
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
                // The dot appears when either flag is set, matching the dot in the scrubber rows.
                Spacer(Modifier.width(4.dp))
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
            // Rounds to a whole number with no unit, so -12.4 shows "-12".
            Text(
                text = String.format("%.0f", value),
                color = Color(if (active) 0xFF00E5FF else 0xFF1976D2),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

        // A 4dp gap between the value box and the reset icon.
        Spacer(Modifier.width(4.dp))
        
        // Reset button inline
        Box(
            modifier = Modifier
                .size(20.dp)
                .clickable { onReset() },
            contentAlignment = Alignment.Center
        ) {
            // The reset icon is lighter while the row is focused.
            Icon(
                Icons.Default.RotateLeft,
                contentDescription = "Reset $label",
                tint = if (active) Color.LightGray else Color.Gray,
                modifier = Modifier.size(13.dp)
            )
        }
    }
}

// Horizontal slider drawn as a gradient track with a round thumb; tapping or dragging sets
// the value within the given range.
@Composable
private fun GradientSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    gradientBrush: Brush,
    modifier: Modifier = Modifier
) {
    // Latest value and callback, read by the long-lived gesture handlers
    val currentValueState = rememberUpdatedState(value)
    // The gesture handlers get the State object itself, because the delegate read here only gives
    // the value at this composition.
    val currentValue by currentValueState
    // The callback is wrapped in the same way, so handlers always call the newest lambda without
    // restarting.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    BoxWithConstraints(
        modifier = modifier.fillMaxHeight()
    ) {
        // The width in pixels from the layout constraints. It is used both to place the thumb and
        // to turn pointer positions into values.
        val trackWidth = constraints.maxWidth.toFloat()
        // The 0.001 floor keeps the division below finite when a range has equal ends.
        val rangeSpan = (valueRange.endInclusive - valueRange.start).coerceAtLeast(0.001f)
        // For -100..100 with a value of 50: (50 - -100) / 200 = 0.75, so the thumb sits at 75% of
        // the width. Values outside the range are held at the ends.
        val thumbX = ((currentValue - valueRange.start) / rangeSpan).coerceIn(0f, 1f) * trackWidth
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(valueRange, trackWidth) {
                    // The tap handler and the drag handler are separate pointerInput blocks, so
                    // each keeps its own gesture detector.
                    awaitGradientSliderTap(trackWidth, valueRange, rangeSpan, currentOnValueChange)
                }
                .pointerInput(valueRange, trackWidth) {
                    // The handlers restart only when valueRange or the track width changes. A drag
                    // adds to the latest value passed in rather than the thumb position, so a change
                    // the caller does not apply is not accumulated.
                    awaitGradientSliderDrag(trackWidth, rangeSpan, valueRange, currentValueState, currentOnValueChange)
                }
        ) {
            // Custom slider track drawn with gradient
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .align(Alignment.Center)
                    .background(gradientBrush, RoundedCornerShape(2.dp))
            )
            // Density converts the pixel position back to dp for the offset.
            val density = LocalDensity.current
            // Custom thumb
            Box(
                modifier = Modifier
                    .offset(x = with(density) { (thumbX - 7.dp.toPx()).coerceAtLeast(0f).toDp() })
                    .size(14.dp)
                    .align(Alignment.CenterStart)
                    .border(1.5.dp, Color(0xFF8E8E93), CircleShape)
                    .background(Color(0xFF1E1E24), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A 4dp white dot at the centre of the 14dp thumb.
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(Color.White, CircleShape)
                )
            }
        }
    }
}

/**
 * A tap sets the value from its position, not by adding to the current value. On a 200px track
 * with range -100..100, a tap at 50px gives 0.25, so -100 + 0.25 × 200 = -50.
 */
private suspend fun PointerInputScope.awaitGradientSliderTap(
    widthPx: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueSpan: Float,
    currentOnValueChange: State<(Float) -> Unit>,
) {
    // The fraction is clamped, so a tap outside the track still gives an end value.
    detectTapGestures { offset ->
        val newFraction = (offset.x / widthPx).coerceIn(0f, 1f)
        val newValue = valueRange.start + newFraction * valueSpan
        // The newest callback is read at the moment of the tap.
        currentOnValueChange.value.invoke(newValue)
    }
}

/**
 * Turns horizontal movement in pixels into a change in value. On a 200px track with a span of 200,
 * a 10px drag adds 10, and the result is clamped to the range.
 */
private suspend fun PointerInputScope.awaitGradientSliderDrag(
    widthPx: Float,
    valueSpan: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    currentValue: State<Float>,
    currentOnValueChange: State<(Float) -> Unit>,
) {
    // Consuming each change keeps the same drag from also reaching parents, such as the scrolling
    // list.
    detectHorizontalDragGestures { change, dragAmount ->
        change.consume()
        // Horizontal drag distance is scaled from pixels to the value span.
        val newValue =
            (currentValue.value + dragAmount / widthPx * valueSpan)
                .coerceIn(valueRange.start, valueRange.endInclusive)
        // Reads the newest callback on each move, so a changed onValueChange takes effect without
        // restarting the detector.
        currentOnValueChange.value.invoke(newValue)
    }
}

// Approximates a filter preset with a colour filter for previews; null when the preset id has none.
fun getSimulatedColorFilter(presetId: Int): ColorFilter? {
    // Ids 1 to 15 have a preview filter; any other id, including 0 for Original, returns null, so
    // that thumbnail is drawn untinted.
    return when (presetId) {
        // Each array is a 4×5 matrix in row-major order, with rows for red, green, blue and alpha.
        // Each row holds four multipliers followed by an added offset, and the last row leaves
        // alpha unchanged.
        1 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.1f, 0f, 0f, 0f, 5f, 0f, 0.98f, 0f, 0f, 5f, 0f, 0f, 0.9f, 0f, 10f, 0f, 0f, 0f, 1f, 0f)))
        2 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.82f, 0f, 0f, 0f, 22f, 0f, 0.82f, 0f, 0f, 22f, 0f, 0f, 0.82f, 0f, 22f, 0f, 0f, 0f, 1f, 0f)))
        3 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.2f, 0f, 0f, 0f, -10f, 0f, 1.05f, 0f, 0f, -5f, 0f, 0f, 1.3f, 0f, 15f, 0f, 0f, 0f, 1f, 0f)))
        4 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.05f, 0f, 0f, 0f, 5f, 0f, 1.12f, 0f, 0f, 12f, 0f, 0f, 0.72f, 0f, 2f, 0f, 0f, 0f, 1f, 0f)))
        // This preset uses a saturation matrix instead of a literal array. setToSaturation gives
        // grey at 0 and no change at 1, so 0.35 keeps part of the original colour.
        5 -> {
            val matrix = ColorMatrix()
            matrix.setToSaturation(0.35f)
            ColorFilter.colorMatrix(matrix)
        }
        6 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.82f, 0f, 0f, 0f, 0f, 0f, 0.98f, 0f, 0f, 0f, 0f, 0f, 1.25f, 0f, 10f, 0f, 0f, 0f, 1f, 0f)))
        7 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.0f, 0f, 0f, 0f, 0f, 0f, 1.20f, 0f, 0f, 10f, 0f, 0f, 1.10f, 0f, 5f, 0f, 0f, 0f, 1f, 0f)))
        8 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.05f, 0f, 0f, 0f, 0f, 0f, 0.92f, 0f, 0f, 0f, 0f, 0f, 0.85f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        9 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.15f, 0f, 0f, 0f, 10f, 0f, 1.05f, 0f, 0f, 5f, 0f, 0f, 0.88f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        10 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.02f, 0f, 0f, 0f, 2f, 0f, 0.98f, 0f, 0f, 5f, 0f, 0f, 0.95f, 0f, 8f, 0f, 0f, 0f, 1f, 0f)))
        11 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.1f, 0f, 0f, 0f, 8f, 0f, 1.02f, 0f, 0f, 8f, 0f, 0f, 0.8f, 0f, 2f, 0f, 0f, 0f, 1f, 0f)))
        // This preset blends a light translucent colour over the picture with ColorBurn instead of
        // using a colour matrix.
        12 -> ColorFilter.tint(Color(0xFFE1BEE7).copy(alpha = 0.15f), BlendMode.ColorBurn)
        13 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.92f, 0f, 0f, 0f, 0f, 0f, 0.98f, 0f, 0f, 0f, 0f, 0f, 1.14f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        // Unlike the other arrays, this one has non-zero entries in the blue column of the red and
        // green rows, so blue input also feeds the red and green output.
        14 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.9f, 0.0f, 0.5f, 0f, 10f, 0.0f, 0.95f, 0.5f, 0f, 5f, 0.0f, 0.0f, 1.3f, 0f, 20f, 0.0f, 0.0f, 0.0f, 1f, 0f)))
        // The same multiplier and the same offset on all three colour rows, so the red, green and
        // blue channels change alike.
        15 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.25f, 0f, 0f, 0f, -25f, 0f, 1.25f, 0f, 0f, -25f, 0f, 0f, 1.25f, 0f, -25f, 0f, 0f, 0f, 1f, 0f)))
        else -> null
    }
}

private fun setFilterCategory(state: MutableState<FilterCategory>, category: FilterCategory) {
    // Writing the state recomposes every reader of the category.
    state.value = category
}

private fun setFilterText(state: MutableState<String>, s: String) {
    // Writing a label here changes which row reads as focused.
    state.value = s
}

private fun gradientSliderValue(state: State<Float>) = state.value

private fun gradientSliderOnChange(state: State<(Float) -> Unit>) = state.value
