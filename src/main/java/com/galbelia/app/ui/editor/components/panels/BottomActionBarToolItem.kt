/*
 * Draws one entry of the editor's bottom tool bar: an icon, an optional lock or dot badge and a
 * text label, with a click handler that opens or closes the editor panels. The editor's panel
 * flags, the selected layer and the change callbacks all come in through the constructor. Each
 * call to invoke reads one (icon, id, ignored) triple from tools by index and works out from the
 * flags whether that tool counts as active. A click calls the callbacks with values computed from
 * those captured flags, so the new state only shows after the caller updates its flags and
 * rebuilds the item.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Carries the editor's current panel flags as read-only values and reports every change through
 * callbacks. It never mutates panel state itself; the only state it writes directly is
 * lockedFeatureDialogTitle. One instance can draw every index of tools, because invoke keeps no
 * state between calls.
 */
internal class BottomActionBarToolItem(
    private val tools: List<Triple<ImageVector, String, String>>,
    private val showClipSubBar: Boolean,
    private val showEffectsLibrary: Boolean,
    private val showTransformPanel: Boolean,
    private val showNullPanel: Boolean,
    private val showThreeDPanel: Boolean,
    private val showPluginPanel: Boolean,
    private val showEffectControlsPanel: Boolean,
    private val showSpeedPanel: Boolean,
    private val showProxyPanel: Boolean,
    private val showTransitionPanel: Boolean,
    private val showAudioPanel: Boolean,
    private val showFilterPanel: Boolean,
    private val filterPanelTab: String,
    private val showCaptionPanel: Boolean,
    private val activeTool: String,
    private val onActiveToolChange: (String) -> Unit,
    private val onToggleClipSubBar: (Boolean) -> Unit,
    private val onShowTransformPanelChange: (Boolean) -> Unit,
    private val onShowThreeDPanelChange: (Boolean) -> Unit,
    private val onShowPluginPanelChange: (Boolean) -> Unit,
    private val onShowEffectsLibraryChange: (Boolean) -> Unit,
    private val onShowEffectControlsPanelChange: (Boolean) -> Unit,
    private val onShowSpeedPanelChange: (Boolean) -> Unit,
    private val onShowTransitionPanelChange: (Boolean) -> Unit,
    private val onShowAudioPanelChange: (Boolean) -> Unit,
    private val onShowFilterPanelChange: (Boolean) -> Unit,
    private val onShowNullPanelChange: (Boolean) -> Unit,
    private val onShowCaptionPanelChange: (Boolean) -> Unit,
    private val onShowProxyPanelChange: (Boolean) -> Unit,
    private val onFilterPanelTabChange: (String) -> Unit,
    private val lockedFeatureDialogTitle: MutableState<String>,
    private val selectedLayer: TimelineLayer?
) {
    // As an operator invoke, an instance is called like a composable function, for example
    // item(scope, 3). index must lie within tools, otherwise List.get throws
    // IndexOutOfBoundsException. itemScope is accepted but not read.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The first element of the triple is the icon and the second is the id. The id is used for
        // matching, for the lock check and as the visible label, so ids must match the strings
        // tested below exactly, including case and spaces.
        val (localIcon, toolId, _) = tools[index]

        // Locked tools only open the locked-feature dialog
        val isLocked = toolId == "Mask" || toolId == "3D" || toolId == "Proxy" || toolId == "Plugin"

        // Adjustment and Filter share one filter panel and differ only by tab. For example, with
        // showFilterPanel true and filterPanelTab "Filters", Filter is active and Adjustment is
        // not. Ids without a panel flag, Mask among them, fall back to comparing against
        // activeTool.
        val isActive = when (toolId) {
            "Edit" -> showClipSubBar
            "Effects" -> showEffectsLibrary
            "Transform" -> showTransformPanel
            "Null" -> showNullPanel
            "3D" -> showThreeDPanel
            "Plugin" -> showPluginPanel
            "FX Controls" -> showEffectControlsPanel
            "Speed" -> showSpeedPanel
            "Proxy" -> showProxyPanel
            "Transition" -> showTransitionPanel
            "Audio" -> showAudioPanel
            "Captions" -> showCaptionPanel
            "Adjustment" -> showFilterPanel && filterPanelTab == "Adjustments"
            "Filter" -> showFilterPanel && filterPanelTab == "Filters"
            else -> activeTool == toolId
        }
        // "FX Controls" and "Adjustment" get 72dp; every other id gets 56dp.
        val itemWidth = if (toolId == "FX Controls" || toolId == "Adjustment") 72.dp else 56.dp
        // clip comes before background so the highlight fill takes the 4dp rounded corners. A
        // locked tool never gets the fill, even if its flag is set.
        val modifierWeight = Modifier
            .width(itemWidth)
            .clip(RoundedCornerShape(4.dp))
            .background(if (isActive && !isLocked) Color(4280163878L) else Color.Transparent)

        // Runs with the flag values captured at this composition. Each toggle sends the negation
        // of what was drawn, so two clicks before the caller updates its flags both send the same
        // value.
        val onToolClick: () -> Unit = {
            if (isLocked) {
                // Writing the shared MutableState recomposes any reader of it. No callback, not
                // even onActiveToolChange, runs for a locked tool.
                lockedFeatureDialogTitle.value = toolId
            } else {
                // Reported before the panel callbacks, so the caller sees the active tool change
                // first for every unlocked id.
                onActiveToolChange(toolId)
                // Each branch toggles its own panel and closes a chosen set of others. The sets
                // are not the same: for example, Transform leaves the Null, Plugin, Caption and
                // Proxy panels as they were.
                when (toolId) {
                    "Transform" -> {
                        // Closes 3D, effects library, effect controls, speed, transition, audio
                        // and filter. The clip sub-bar is left untouched.
                        onShowTransformPanelChange(!showTransformPanel)
                        onShowThreeDPanelChange(false)
                        onShowEffectsLibraryChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "3D" -> {
                        onShowThreeDPanelChange(!showThreeDPanel)
                        onShowNullPanelChange(false)
                        onShowPluginPanelChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectsLibraryChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Plugin" -> {
                        onShowPluginPanelChange(!showPluginPanel)
                        onShowThreeDPanelChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectsLibraryChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Null" -> {
                        // This branch closes the widest set, including the caption panel, which
                        // Transform, Effects and Edit leave open.
                        onShowNullPanelChange(!showNullPanel)
                        onShowThreeDPanelChange(false)
                        onShowPluginPanelChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectsLibraryChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                        onShowCaptionPanelChange(false)
                    }

                    "Effects" -> {
                        onShowEffectsLibraryChange(!showEffectsLibrary)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Adjustment" -> {
                        // Toggles only when the panel is already open on this tab. If it is open
                        // on "Filters", the panel stays open and the tab switches to
                        // "Adjustments". Closing leaves the tab value as it was.
                        if (showFilterPanel && filterPanelTab == "Adjustments") {
                            onShowFilterPanelChange(false)
                        } else {
                            onShowFilterPanelChange(true)
                            onFilterPanelTabChange("Adjustments")
                        }
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowCaptionPanelChange(false)
                    }

                    "Filter" -> {
                        // Mirrors the Adjustment branch. Tapping Filter while the panel shows
                        // "Adjustments" switches the tab without closing the panel.
                        if (showFilterPanel && filterPanelTab == "Filters") {
                            onShowFilterPanelChange(false)
                        } else {
                            onShowFilterPanelChange(true)
                            onFilterPanelTabChange("Filters")
                        }
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowCaptionPanelChange(false)
                    }

                    "Edit" -> {
                        // Opening or closing the sub-bar also closes the 3D and plugin panels, but
                        // the null, caption and proxy panels stay as they are.
                        onToggleClipSubBar(!showClipSubBar)
                        onShowTransformPanelChange(false)
                        onShowThreeDPanelChange(false)
                        onShowPluginPanelChange(false)
                        onShowEffectsLibraryChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "FX Controls" -> {
                        // Unlike Adjustment and Filter, this closes the filter panel whatever tab
                        // it shows.
                        onShowEffectControlsPanelChange(!showEffectControlsPanel)
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Captions" -> {
                        // The caption panel toggles independently of the null panel, which stays
                        // in whatever state it had.
                        onShowCaptionPanelChange(!showCaptionPanel)
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Audio" -> {
                        // Audio closes the filter panel but leaves captions open.
                        onShowAudioPanelChange(!showAudioPanel)
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Speed" -> {
                        // Speed is the only branch besides Proxy that touches the proxy panel, and
                        // here it closes it.
                        onShowSpeedPanelChange(!showSpeedPanel)
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowProxyPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Transition" -> {
                        // Transition closes the same set of panels as Audio, with audio closed
                        // instead of transition.
                        onShowTransitionPanelChange(!showTransitionPanel)
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    "Proxy" -> {
                        onShowProxyPanelChange(!showProxyPanel)
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                    }

                    else -> {
                        // Ids with no panel of their own, like Mask when it is not locked, only
                        // close the common set of panels. The choice of tool is recorded through
                        // onActiveToolChange above.
                        onShowEffectsLibraryChange(false)
                        onShowTransformPanelChange(false)
                        onShowEffectControlsPanelChange(false)
                        onShowSpeedPanelChange(false)
                        onShowTransitionPanelChange(false)
                        onShowAudioPanelChange(false)
                        onShowFilterPanelChange(false)
                        onShowCaptionPanelChange(false)
                    }
                }
            }
        }
        // clickable sits after clip, so the ripple keeps the rounded shape. padding follows it, so
        // the 4dp vertical inset is still part of the touch area.
        val modifier = modifierWeight
            .clickable(onClick = onToolClick)
            .padding(vertical = 4.dp)
        // Draws the icon with its badge, a 4dp gap and then the label.
        Column(
            modifier = modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Computed even for locked tools, but the dot is drawn only when the tool is not
            // locked, because the lock badge branch comes first.
            val showIndicator = hasToolIndicator(toolId, selectedLayer)
            // TopEnd anchors any badge to the icon's top-right corner. The badge's own offset then
            // moves it partly outside the icon.
            Box(contentAlignment = Alignment.TopEnd) {
                // Lock takes priority over active, so a locked tool is dimmed even when its panel
                // flag is set.
                val iconTint = if (isLocked)
                    Color.Gray.copy(alpha = 0.4f)
                else if (isActive)
                    AppSettings.accentColor
                else
                    Color.Gray
                Icon(
                    imageVector = localIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconTint
                )
                // The lock badge and the indicator dot are mutually exclusive, and the lock badge
                // wins.
                if (isLocked) {
                    // Offset 6dp right and 4dp up from the corner. At 12dp it is larger than the
                    // 5dp dot below, which uses a smaller offset.
                    val modifier3 = Modifier
                        .offset(6.dp, -4.dp)
                        .size(12.dp)
                        .background(Color(4280492846L), CircleShape)
                        .border(0.5.dp, Color(4282269264L), CircleShape)
                    Box(
                        modifier = modifier3,
                        contentAlignment = Alignment.Center
                    ) {
                        // Only this lock icon has a content description; the main icon passes null
                        // and relies on the text label.
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = "Locked",
                            modifier = Modifier.size(8.dp),
                            tint = Color(4288716980L)
                        )
                    }
                } else if (showIndicator) {
                    // Small dot marking a tool that has settings on the selected layer
                    val modifier4 = Modifier
                        .offset(3.dp, -2.dp)
                        .size(5.dp)
                        .background(Color(4278248959L), shape = CircleShape)
                        .border(0.5.dp, Color(4279440152L), shape = CircleShape)
                    Box(modifier = modifier4)
                }
            }
            // Fixed 4dp gap between icon and label, whatever badge is shown.
            Spacer(Modifier.height(4.dp))
            // Uses the same priority as the icon tint: locked, then active (white), then gray.
            // Locked text uses alpha 0.45 against 0.4 for the icon.
            val textColor = if (isLocked)
                Color.Gray.copy(alpha = 0.45f)
            else if (isActive)
                Color.White
            else
                Color.Gray
            // The id string is shown as the label, so renaming a tool id changes both its matching
            // above and what the user reads.
            Text(
                text = toolId,
                color = textColor,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
