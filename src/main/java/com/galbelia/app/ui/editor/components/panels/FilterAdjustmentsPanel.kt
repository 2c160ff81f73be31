package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.galbelia.app.data.AppSettings
import com.galbelia.app.filters.FilterCategory
import com.galbelia.app.filters.FilterPreset
import com.galbelia.app.filters.FilterRegistry
import com.galbelia.app.ui.editor.components.FlowCurvePanel
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.net.URLDecoder

/**
 * Filter and adjustment panel for one layer. With no layer it shows only a placeholder; otherwise
 * a left rail plus exactly one of three views: the filter list, the curve graph, or the Bezier
 * editor.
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
    isPropertySelected: (String) -> Boolean = { false },
    onPreviewValue: (String, Float) -> Unit = { _, _ -> },
    isLeftTabOn: Boolean = false,
    isRightTabOn: Boolean = false,
    onLeftToggle: ((Boolean) -> Unit)? = null,
    onRightToggle: ((Boolean) -> Unit)? = null,
    onReset: () -> Unit = {},
    onDismiss: () -> Unit,
    activeTab: String,
    onTabChanged: (String) -> Unit,
    onSelectProperty: (String) -> Unit = {},
    keyframeLayers: List<TimelineLayer> = emptyList(),
    playheadMs: Long = 0L,
    durationMs: Long = 30000L,
    graphHeight: Dp = 10.dp,
    scrollState: ScrollState? = null,
    onPlayheadChanged: ((Long) -> Unit)? = null,
    onKeyframeEdited: ((String, Int, Float, Float, Float, Float) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Returns before any state is created, so everything below always has a non-null layerId.
    if (layerId == null) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(Color(0xFF131318), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Select a layer to apply filters & adjustments",
                color = Color.Gray,
                fontSize = 13.sp
            )
        }
        return
    }

    // These are held as MutableState objects, not plain delegates, so filterListContent can change
    // the category and property. They are remembered without a layerId key, so switching layers
    // keeps the current selection.
    val activeCategoryState = remember { mutableStateOf(FilterCategory.CINEMATIC) }
    val activeCategory by activeCategoryState
    val activePropertyState = remember { mutableStateOf("Temperature") }
    val activeProperty by activePropertyState
    val context = LocalContext.current

    // Effect params of this layer:
    val activeFilterId = layerEffectParams["${layerId}_filterType"]?.toInt() ?: 0
    val filterIntensity = layerEffectParams["${layerId}_filterIntensity"] ?: 1.0f
    val exposure = layerEffectParams["${layerId}_exposure"] ?: 0.0f
    val brightness = layerEffectParams["${layerId}_brightness"] ?: 0.0f
    // Contrast and saturation default to 1.0 and intensity to 1.0; every other adjustment defaults
    // to 0.0. The graph default at 401 depends on this split.
    val contrast = layerEffectParams["${layerId}_contrast"] ?: 1.0f
    val saturation = layerEffectParams["${layerId}_saturation"] ?: 1.0f
    val shadows = layerEffectParams["${layerId}_shadows"] ?: 0.0f
    val highlights = layerEffectParams["${layerId}_highlights"] ?: 0.0f
    val sharpen = layerEffectParams["${layerId}_sharpen"] ?: 0.0f
    val temperature = layerEffectParams["${layerId}_temperature"] ?: 0.0f
    val tint = layerEffectParams["${layerId}_tint"] ?: 0.0f
    val whites = layerEffectParams["${layerId}_whites"] ?: 0.0f
    val blacks = layerEffectParams["${layerId}_blacks"] ?: 0.0f

    // Remembered per context so the loader is not rebuilt on each recomposition. VideoFrameDecoder
    // lets video media produce a frame thumbnail.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components {
                add(VideoFrameDecoder.Factory())
            }
            .build()
    }
    // Fallback thumbnail when the layer has no media URL.
    val thumbnailUrl = remember(mediaUrl) {
        if (!mediaUrl.isNullOrBlank()) {
            try {
                // A malformed percent sequence throws, and then the raw string is used. Decoding
                // also turns '+' into a space.
                URLDecoder.decode(mediaUrl, "UTF-8")
            } catch (e: Exception) {
                mediaUrl
            }
        } else {
            "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=120&h=120&fit=crop"
        }
    }

    // Id 0 matches the activeFilterId fallback, so a layer with no filter shows "Original" as
    // selected. It takes activeCategory so it belongs to whichever category is shown.
    val originalFilterPreset = FilterPreset(
        0,
        "Original",
        activeCategory,
        0xFF546E7A,
        0xFF37474F,
        "Bypass all preset filters."
    )
    // Rebuilt only when the category changes, with "Original" always first. The preset instance
    // stored here is the one built at that change.
    val filtersList = remember(activeCategory) {
        listOf(originalFilterPreset) + FilterRegistry.filters.filter { it.category == activeCategory }
    }

    // This key is shared by the selection callbacks, the preview value and the keyframe track
    // lookups below.
    val activeKey = propKeyFor(activeProperty)
    val activeValue = propValFor(
        filterIntensity, temperature, tint, exposure, brightness, contrast, saturation, highlights, shadows, whites, blacks, sharpen, activeProperty
    )

    // Keyed on the key only, so selection is reported on first composition and on each property
    // change, not on every recomposition.
    LaunchedEffect(activeKey) {
        onSelectProperty(activeKey)
    }

    // Either flag outlines the diamond in cyan; only active2 also fills it and tints its circle.
    val active = isPropertyActive(activeKey)
    val active2 = isPropertySelected(activeKey)

    // Same 280dp height and shape as the placeholder, so the panel does not jump when a layer is
    // picked.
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
                        // One-pixel divider along the rail's right edge.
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
                        if (isLeftTabOn) {
                            // Back closes an open graph first and only dismisses the panel when
                            // neither graph is open.
                            onLeftToggle?.invoke(false)
                        } else if (isRightTabOn) {
                            onRightToggle?.invoke(false)
                        } else {
                            onDismiss()
                        }
                    },
                    modifier = Modifier.size(24.dp)
                ) {
                    SvgIcon("back", size = 14)
                }

                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Add Keyframe button
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(if (active2) Color(0xFF00E5FF).copy(alpha = 0.2f) else Color.Transparent)
                        .clickable {
                            // onReset runs before the current value of the selected property is
                            // sent under activeKey. The Bezier edit at 443 uses the same order.
                            onReset()
                            onPreviewValue(activeKey, activeValue)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // A 14dp square rotated 45° draws the keyframe diamond.
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (active2) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (active2 || active) Color(0xFF00E5FF) else Color.Gray)
                    )
                }

                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // L Curve toggle button
                Column(
                    modifier = Modifier
                        .clickable {
                            // Opening the curve graph closes the Bezier view first, so at most one
                            // is on. Closing it touches only the left flag.
                            if (!isLeftTabOn) {
                                onRightToggle?.invoke(false)
                            }
                            onLeftToggle?.invoke(!isLeftTabOn)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(
                                1.5.dp,
                                if (isLeftTabOn) AppSettings.accentColor else Color.Gray,
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val padding = 2.dp.toPx()
                            val iconColor = if (isLeftTabOn) AppSettings.accentColor else Color.Gray
                            drawLine(
                                color = iconColor,
                                start = Offset(padding, size.height - padding),
                                end = Offset(size.width - padding, padding),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }
                }

                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // Bezier toggle button
                Column(
                    modifier = Modifier
                        .clickable {
                            // Mirror of the curve toggle: opening Bezier first closes the curve
                            // graph.
                            if (!isRightTabOn) {
                                onLeftToggle?.invoke(false)
                            }
                            onRightToggle?.invoke(!isRightTabOn)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(
                                1.5.dp,
                                if (isRightTabOn) AppSettings.accentColor else Color.Gray,
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val padding = 2.dp.toPx()
                            val strokeColor = if (isRightTabOn) AppSettings.accentColor else Color.Gray
                            val sw = 1.5.dp.toPx()
                            val path = Path().apply {
                                moveTo(padding, size.height - padding)
                                // The control points at 0.42 and 0.58 of the width match the
                                // default handles used at 437–440.
                                cubicTo(
                                    size.width * 0.42f, size.height - padding,
                                    size.width * 0.58f, padding,
                                    size.width - padding, padding
                                )
                            }
                            drawPath(path, strokeColor, style = Stroke(width = sw))
                            drawCircle(strokeColor, sw, Offset(size.width * 0.42f, size.height - padding))
                            drawCircle(strokeColor, sw, Offset(size.width * 0.58f, padding))
                        }
                    }
                }
            }

            // The list shows only when both graphs are off. If both flags were true, the left
            // branch would win by order.
            if (!isLeftTabOn && !isRightTabOn) {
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
                        Text(
                            text = "Filter & Adjustment",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.weight(1f))
                        TextButton(
                            onClick = { resetAll(onReset, onParamChanged, layerId) },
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
                            isPropertySelected,
                            onReset,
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
            } else if (isLeftTabOn) {
                // --- Left Curve Graph ---
                val layer = keyframeLayers.find { it.id == layerId }
                // Neutral value for the graph, matching the 1.0 defaults of contrast and
                // saturation above.
                val defaultValue = if (activeKey == "contrast" || activeKey == "saturation") 1.0f else 0.0f
                // A missing layer or a property without keyframes gives an empty track, not null.
                val localTrack = layer?.keyframes?.get(activeKey) ?: emptyList()

                TimelineGraphCard(
                    playheadMs,
                    durationMs,
                    activeProperty,
                    activeKey,
                    localTrack,
                    graphHeight,
                    scrollState ?: rememberScrollState(),
                    16.dp,
                    16.dp,
                    { onLeftToggle?.invoke(false) },
                    { ms -> onPlayheadChanged?.invoke(ms) },
                    { index, cp1x, cp1y, cp2x, cp2y ->
                        onKeyframeEdited?.invoke(activeKey, index, cp1x, cp1y, cp2x, cp2y)
                    },
                    onReset,
                    defaultValue,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            } else if (isRightTabOn) {
                // --- Right Curve Graph ---
                val layer = keyframeLayers.find { it.id == layerId }
                val track = layer?.keyframes?.get(activeKey) ?: emptyList()
                // Last keyframe at or before the playhead, or the first one if none is
                val keyframeIndex = remember(playheadMs, track) {
                    // Example: keyframes at 0, 1000 and 2000 ms with the playhead at 1500 give
                    // index 1. A playhead before the first keyframe gives -1, which maps to 0.
                    val lastPassed = track.indexOfLast { it.timeMs <= playheadMs }
                    if (lastPassed < 0 || lastPassed >= track.size) 0 else lastPassed
                }
                // On an empty track index 0 yields null, so the default handles below are shown.
                val passedKeyframe = remember(track, keyframeIndex) { track.getOrNull(keyframeIndex) }
                FlowCurvePanel(
                    activeProperty,
                    passedKeyframe?.cp1x ?: 0.42f,
                    passedKeyframe?.cp1y ?: 0.0f,
                    passedKeyframe?.cp2x ?: 0.58f,
                    passedKeyframe?.cp2y ?: 1.0f,
                    { cp1x, cp1y, cp2x, cp2y ->
                        if (keyframeIndex in track.indices) {
                            onReset()
                            onKeyframeEdited?.invoke(activeKey, keyframeIndex, cp1x, cp1y, cp2x, cp2y)
                        }
                    },
                    { onRightToggle?.invoke(false) },
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}
