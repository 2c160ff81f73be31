/*
 * Draws the editor's bottom bar and decides which of its tools should show an indicator for the
 * selected layer. hasToolIndicator reads a TimelineLayer's effect params, keyframe map and plain
 * properties, and reports whether one tool's settings differ from their defaults or are animated.
 * BottomActionBar switches between a clip-action row and a scrollable tool strip, based on
 * showClipSubBar. That flag and every panel flag are owned by the caller and change only through
 * the callbacks passed in. The only local state is the locked-tool title: BottomActionBarToolItem
 * writes it, and the dialog at the end of BottomActionBar reads and clears it.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CompareArrows
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Title
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.components.dialogs.UnderDevelopmentDialog
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Returns true when the layer carries a non-default value or a non-empty keyframe list for the
 * named tool. A null layer returns false. So does any label without a branch, such as "Edit",
 * "Mask", "Null", "Proxy" or "Plugin", so those tools never show an indicator.
 */
internal fun hasToolIndicator(tool: String, layer: TimelineLayer?): Boolean {
    if (layer == null) return false
    // Only the key set is taken here. A key can map to an empty list, so each animation test below
    // also checks isNullOrEmpty on the list itself.
    val animatedKeys = layer.keyframes.keys
    val params = layer.effectParams
    val layerId = layer.id

    return when (tool) {
        "Adjustment" -> {
            // Each value is looked up first under the layer-prefixed key, then the bare key, then
            // a default. With layerId "L1", "L1_exposure" = 0.5 and "exposure" = 2, this gives
            // 0.5. Because ?: only falls through on null, a prefixed 0f also hides a non-zero bare
            // value.
            val expVal = params["${layerId}_exposure"] ?: params["exposure"] ?: 0f
            val briVal = params["${layerId}_brightness"] ?: params["brightness"] ?: 0f
            // Contrast and saturation default to 1f, not 0f. The test below treats both 1f and 0f
            // as unchanged, so a contrast of 0f gives no indicator while 1.2f does.
            val conVal = params["${layerId}_contrast"] ?: params["contrast"] ?: 1f
            val satVal = params["${layerId}_saturation"] ?: params["saturation"] ?: 1f
            val tempVal = params["${layerId}_temperature"] ?: params["temperature"] ?: 0f
            val tintVal = params["${layerId}_tint"] ?: params["tint"] ?: 0f
            val shadowsVal = params["${layerId}_shadows"] ?: params["shadows"] ?: 0f
            val highlightsVal = params["${layerId}_highlights"] ?: params["highlights"] ?: 0f
            val sharpenVal = params["${layerId}_sharpen"] ?: params["sharpen"] ?: 0f
            val whitesVal = params["${layerId}_whites"] ?: params["whites"] ?: 0f
            val blacksVal = params["${layerId}_blacks"] ?: params["blacks"] ?: 0f

            // Every comparison is exact float inequality, so a value such as 0.0001f already
            // counts as changed.
            val uiChanged = expVal != 0f || briVal != 0f || 
                (conVal != 1f && conVal != 0f) || 
                (satVal != 1f && satVal != 0f) ||
                tempVal != 0f || tintVal != 0f ||
                shadowsVal != 0f || highlightsVal != 0f ||
                sharpenVal != 0f || whitesVal != 0f || blacksVal != 0f
            
            // Vibrance, hue, vignette and filmGrain appear only in this list, so for the
            // Adjustment indicator they count only through keyframes.
            val keyframeKeys = listOf(
                "temperature", "tint", "exposure", "brightness", "contrast", "saturation", 
                "highlights", "shadows", "whites", "blacks", "sharpen", "vibrance", "hue", "vignette", "filmGrain"
            )
            // A key counts only if it is in keyframeKeys and its list has at least one entry.
            val hasAnimations = animatedKeys.any { it in keyframeKeys && !layer.keyframes[it].isNullOrEmpty() }
            
            uiChanged || hasAnimations
        }
        "Speed" -> {
            // Speed defaults to 1f. Any other value, or at least one "speed" keyframe, lights the
            // indicator.
            val hasNonDefaults = layer.speed != 1f
            hasNonDefaults || !layer.keyframes["speed"].isNullOrEmpty()
        }
        "Transition" -> {
            // Either an outgoing or an incoming transition with a positive duration is enough.
            layer.transitionDurationMs > 0 || layer.incomingTransitionDurationMs > 0
        }
        "Effects", "FX Controls" -> {
            // Both labels share one test, so adding any effect lights both tools at once.
            layer.effects.isNotEmpty()
        }
        "Filter" -> {
            // The filter type is read only under the layer-prefixed key, and the preset only under
            // the bare "filterPreset" key. Each defaults to 0f, which means no filter.
            val fType = params["${layerId}_filterType"] ?: 0f
            val filterTypeParam = params["filterPreset"] ?: 0f
            val hasTypes = fType != 0f || filterTypeParam != 0f
            
            // The two filter keyframe tracks are read directly from the map rather than through
            // animatedKeys, with the same non-empty rule.
            hasTypes || !layer.keyframes["filterIntensity"].isNullOrEmpty() || !layer.keyframes["filterType"].isNullOrEmpty()
        }
        "Audio" -> {
            // Defaults are volume 1f, pan 0f and no fades. A fade of 0 or less counts as no fade.
            val hasNonDefaults = layer.volume != 1f || layer.pan != 0f || layer.fadeInMs > 0 || layer.fadeOutMs > 0
            val animated = animatedKeys.any { it in listOf("volume", "pan", "fadeInMs", "fadeOutMs") && !layer.keyframes[it].isNullOrEmpty() }
            hasNonDefaults || animated
        }
        "Captions" -> {
            // The Captions indicator depends only on the layer flag, not on any caption content.
            layer.isCaptionLayer
        }
        "Text" -> {
            // An empty string and the exact text "Text" both count as untouched. Any other value,
            // even "Text " with a trailing space, lights the indicator.
            layer.textVal.isNotEmpty() && layer.textVal != "Text"
        }
        "Transform" -> {
            // Scale and opacity are compared against 100f, a percent scale. Position and anchor
            // count only through keyframes.
            val hasNonDefaults = layer.scale != 100f || layer.rotationAngle != 0f || layer.opacityVal != 100f
            val animated = animatedKeys.any { it in listOf("posX", "posY", "anchorX", "anchorY", "scale", "rotationAngle", "opacityVal") && !layer.keyframes[it].isNullOrEmpty() }
            hasNonDefaults || animated
        }
        "3D" -> {
            // Setting is3DLayer alone is enough. Camera, field-of-view, focus and aperture values
            // count only when they have keyframes.
            val hasNonDefaults = layer.is3DLayer || layer.rotationX != 0f || layer.rotationY != 0f || layer.rotationZ != 0f || layer.depthVal != 0f
            val animated = animatedKeys.any { it in listOf("rotationX", "rotationY", "rotationZ", "depthVal", "cameraPosX", "cameraPosY", "cameraPosZ", "cameraRotX", "cameraRotY", "cameraRotZ", "fovVal", "focusDistance", "apertureBlur") && !layer.keyframes[it].isNullOrEmpty() }
            hasNonDefaults || animated
        }
        else -> false
    }
}

/**
 * Has two modes. When showClipSubBar is true it shows the clip actions (remove, duplicate, copy, paste, split,
 * delete). Otherwise it shows the scrollable tool strip, which leads back to the actions through
 * "Edit".
 */
@Composable
fun BottomActionBar(
    activeTool: String,
    onActiveToolChange: (String) -> Unit,
    showEffectsLibrary: Boolean,
    onShowEffectsLibraryChange: (Boolean) -> Unit,
    showTransformPanel: Boolean,
    onShowTransformPanelChange: (Boolean) -> Unit,
    showMaskPanel: Boolean = false,
    onShowMaskPanelChange: (Boolean) -> Unit = {},
    showNullPanel: Boolean = false,
    onShowNullPanelChange: (Boolean) -> Unit = {},
    showProxyPanel: Boolean = false,
    onShowProxyPanelChange: (Boolean) -> Unit = {},
    showEffectControlsPanel: Boolean,
    onShowEffectControlsPanelChange: (Boolean) -> Unit,
    showSpeedPanel: Boolean,
    onShowSpeedPanelChange: (Boolean) -> Unit,
    showAdjustmentPanel: Boolean = false,
    onShowAdjustmentPanelChange: (Boolean) -> Unit = {},
    showTransitionPanel: Boolean,
    onShowTransitionPanelChange: (Boolean) -> Unit,
    showAudioPanel: Boolean,
    onShowAudioPanelChange: (Boolean) -> Unit,
    showFilterPanel: Boolean,
    onShowFilterPanelChange: (Boolean) -> Unit,
    filterPanelTab: String,
    onFilterPanelTabChange: (String) -> Unit,
    showCaptionPanel: Boolean,
    onShowCaptionPanelChange: (Boolean) -> Unit,
    layerId: String?,
    layer: TimelineLayer? = null,
    onDeleteSelectedLayer: () -> Unit,
    showClipSubBar: Boolean = true,
    onShowClipSubBarChange: (Boolean) -> Unit = {},
    onAddLayerClick: () -> Unit = {},
    onCopyLayerClick: () -> Unit = {},
    onPasteLayerClick: () -> Unit = {},
    onSplitClick: () -> Unit = {},
    onRemoveClick: () -> Unit = {},
    enabled: Boolean = false,
    tabIndex: Int = 1,
    onNestClick: (() -> Unit)? = null,
    onUnnestClick: (() -> Unit)? = null,
    showUnnest: Boolean = false,
    modifier: Modifier = Modifier,
    showThreeDPanel: Boolean = false,
    onShowThreeDPanelChange: (Boolean) -> Unit = {},
    showPluginPanel: Boolean = false,
    onShowPluginPanelChange: (Boolean) -> Unit = {},
    onDuplicateLayerClick: () -> Unit = {},
    hasCopiedLayers: Boolean = false
) {
    val context = LocalContext.current
    // Label of a locked tool, written by BottomActionBarToolItem. While it is not empty, the dialog
    // at the bottom is shown.
    val lockedFeatureDialogTitle = remember { mutableStateOf("") }

    // The bar is a fixed 64dp high and fills the width. Both modes are drawn inside this Box, so
    // switching modes never changes the bar's size.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(Color(0xFF131318))
            .drawBehind {
                // Draws a separator along the top edge, at y = 0 across the full width. The stroke
                // is 1dp converted to pixels, for example 2.5px at density 2.5.
                drawLine(
                    color = Color(0xFF1E1E26),
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx()
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // showClipSubBar defaults to true, so the bar opens on the clip actions unless the caller
        // passes false.
        if (showClipSubBar) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only asks the caller to clear the flag. The row stays on screen until the caller
                // passes showClipSubBar = false back in.
                IconButton(
                    onClick = { onShowClipSubBarChange(false) },
                    modifier = Modifier.size(36.dp),
                    content = backToToolsIcon
                )

                // A thin 1dp by 20dp vertical divider between the back button and the actions.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(20.dp)
                        .background(Color(0xFF2A2A35))
                )
                Spacer(modifier = Modifier.width(8.dp))

                // weight(1f) gives the actions all the width left after the back button and
                // divider, so the button stays put while the actions scroll.
                LazyRow(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    item {
                        // Remove is not tied to the enabled flag and always forwards the tap to
                        // onRemoveClick.
                        IconButton(
                            onClick = onRemoveClick,
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(Icons.Default.Remove, contentDescription = "Remove", tint = Color.White)
                        }
                    }
                    // Each item object is built with its callback, and its Content() is called
                    // with that object as the receiver, inside the lazy item scope.
                    item { with(DuplicateClipItem(onDuplicateLayerClick)) { Content() } }
                    item { with(CopyClipItem(onCopyLayerClick)) { Content() } }
                    // The paste item is the only one that also receives hasCopiedLayers, along
                    // with its callback.
                    item { with(PasteClipItem(onPasteLayerClick, hasCopiedLayers)) { Content() } }
                    item {
                        // Split is the only action gated by enabled. Since enabled defaults to
                        // false, split stays inactive unless the caller passes true.
                        IconButton(
                            onClick = onSplitClick,
                            enabled = enabled,
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(Icons.Default.ContentCut, contentDescription = "Split", tint = Color.White)
                        }
                    }
                    // The factory result is invoked with the current lazy item scope. The delete
                    // action ends the clip row.
                    item { DeleteSelectedLayerButton(onDeleteSelectedLayer)(this) }
                }
            }
        } else {
            // Tool-strip mode: the whole bar is one scrollable row with wider spacing and 20dp of
            // padding at both ends.
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                contentPadding = PaddingValues(horizontal = 20.dp)
            ) {
                // icon, label, shortcut
                val tools = listOf(
                    Triple(Icons.Default.ContentCut, "Edit", "E"),
                    Triple(Icons.Default.Transform, "Transform", "A"),
                    Triple(Icons.Default.Speed, "Speed", "S"),
                    Triple(Icons.AutoMirrored.Filled.CompareArrows, "Transition", "TR"),
                    Triple(Icons.Default.Tune, "FX Controls", "EC"),
                    Triple(Icons.Default.AutoFixHigh, "Effects", "FX"),
                    Triple(Icons.Default.Tune, "Adjustment", "ADJ"),
                    Triple(Icons.Default.ColorLens, "Filter", "F"),
                    Triple(Icons.Default.Title, "Text", "T"),
                    Triple(Icons.Default.Edit, "Mask", "G"),
                    Triple(Icons.Default.MusicNote, "Audio", "L"),
                    Triple(Icons.Default.ClosedCaption, "Captions", "CC"),
                    Triple(Icons.Default.CropFree, "Null", "NUL"),
                    Triple(Icons.Default.ViewInAr, "3D", "3D"),
                    Triple(Icons.Default.HighQuality, "Proxy", "PRX"),
                    Triple(Icons.Default.Extension, "Plugin", "PLG")
                )

                // The label is both the displayed text and the key matched against activeTool,
                // hasToolIndicator and the click mapping of BottomActionBarToolItem. Renaming a
                // label means updating all of them.
                val toolItem = BottomActionBarToolItem(
                    tools, showClipSubBar, showEffectsLibrary, showTransformPanel, showNullPanel, showThreeDPanel,
                    showPluginPanel, showEffectControlsPanel, showSpeedPanel, showProxyPanel, showTransitionPanel,
                    showAudioPanel, showFilterPanel, filterPanelTab, showCaptionPanel, activeTool,
                    onActiveToolChange = onActiveToolChange,
                    onToggleClipSubBar = onShowClipSubBarChange,
                    onShowTransformPanelChange = onShowTransformPanelChange,
                    onShowThreeDPanelChange = onShowThreeDPanelChange,
                    onShowPluginPanelChange = onShowPluginPanelChange,
                    onShowEffectsLibraryChange = onShowEffectsLibraryChange,
                    onShowEffectControlsPanelChange = onShowEffectControlsPanelChange,
                    onShowSpeedPanelChange = onShowSpeedPanelChange,
                    onShowTransitionPanelChange = onShowTransitionPanelChange,
                    onShowAudioPanelChange = onShowAudioPanelChange,
                    onShowFilterPanelChange = onShowFilterPanelChange,
                    onShowNullPanelChange = onShowNullPanelChange,
                    onShowCaptionPanelChange = onShowCaptionPanelChange,
                    onShowProxyPanelChange = onShowProxyPanelChange,
                    onFilterPanelTabChange = onFilterPanelTabChange,
                    lockedFeatureDialogTitle = lockedFeatureDialogTitle,
                    selectedLayer = layer
                )
                // One lazy item per entry in tools, and the index passed in picks the Triple to
                // draw. Reordering tools changes the strip order with no other edit.
                items(tools.size) { index -> toolItem(this, index) }

                // A divider separates the tools from the layer actions that follow.
                item(content = dividerAfterTools)

                // Nest (onNestClick) is offered only while a layer id is selected, and unnest
                // (onUnnestClick) only while showUnnest is set. A null callback makes the tap do
                // nothing.
                if (layerId != null) {
                    // Built fresh for each composition of the item, with the current nullable
                    // callback.
                    item { NestSelectedItem(onNestClick)(this) }
                }

                if (showUnnest) {
                    item { UnnestSelectedItem(onUnnestClick)(this) }
                }

                // A second divider keeps delete apart from the nest and unnest items, which may be
                // absent.
                item(content = dividerBeforeDelete)

                // Delete is always the last item of the strip and calls the same
                // onDeleteSelectedLayer as the clip row.
                item { DeleteSelectedItem(onDeleteSelectedLayer)(this) }
            }
        }
    }

    // The dialog is emitted after the Box, not inside it, so it is independent of the bar's 64dp
    // layout. Dismissing it writes "" back, which removes it on the next composition. An empty
    // title never shows it.
    if (lockedFeatureDialogTitle.value.isNotEmpty()) {
        UnderDevelopmentDialog(
            toolName = lockedFeatureDialogTitle.value,
            onDismiss = { lockedFeatureDialogTitle.value = "" }
        )
    }
}
