/*
 * Renders one effect of the active timeline layer as a card in a lazy list, with a header for
 * expand, enable, menu and drag-to-reorder, and an expanded body for editing the effect's
 * parameters. The class stores a snapshot of layer state plus callbacks, and its invoke operator
 * draws the card for a given list position. Every edit goes out through the constructor callbacks
 * and is never written to local state. Discrete edits call onSaveToHistory before changing a
 * value, and drag edits call it when the drag starts. Parameter edits pass through one local
 * lambda, which also keeps existing keyframes in step.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.model.FxParameterItem
import kotlin.math.abs

/**
 * Holds read-only values for one recomposition pass: the layer, which card is expanded (-1 for
 * none), the per-position disabled flags, the current playhead time, parameter values and the
 * active property. It also holds the callbacks that carry every user action back to the caller,
 * and the mutable details-dialog index it shares with the options menu.
 */
internal class EffectControlsItem(
    private val activeLayer: TimelineLayer,
    private val expandedEffectIndex: Int,
    private val layerDisabledEffects: Map<String, Boolean>,
    private val onExpandedEffectIndexChange: (Int) -> Unit,
    private val onToggleEffectDisable: (Int, Boolean) -> Unit,
    private val onRemoveEffect: (Int) -> Unit,
    private val onReorderEffect: (Int, Int) -> Unit,
    private val onResetEffectDefaults: (Int) -> Unit,
    private val onDuplicateEffect: (Int) -> Unit,
    private val onCopyEffect: (Int) -> Unit,
    private val copiedEffectName: String,
    private val onPasteEffectSettings: (Int) -> Unit,
    private val detailsDialogEffectIndex: androidx.compose.runtime.MutableState<Int?>,
    private val currentTimeMs: Long,
    private val layerEffectParams: Map<String, Float>,
    private val activePropKey: String,
    private val activeEffectProperty: String,
    private val onEffectParamChange: (String, Float) -> Unit,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val onActiveEffectPropertyChange: (String) -> Unit,
    private val onSaveToHistory: () -> Unit
) {

    /**
     * Called like a function with the lazy item scope and the effect's position in
     * activeLayer.effects, and draws the full card for that position. The header and body both
     * derive their state from that index, so the caller must pass the position the effect
     * currently holds.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie inside activeLayer.effects, otherwise this lookup throws before
        // anything is drawn.
        val effectName = activeLayer.effects[index]
        // Only one card can be expanded at a time, because expansion is a single index compared
        // against this position and not a flag stored per effect.
        val isExpanded = expandedEffectIndex == index
        // The disabled flag is keyed by the layer id and the list position, not by the effect
        // itself. A missing key means enabled. Because the key follows the position, a reorder
        // must move the flag with its effect (moveEffect does).
        val isDisabled = layerDisabledEffects["${activeLayer.id}_$index"] ?: false

        // The card shape is clipped after the background and border are drawn, so the pressed
        // ripples of the header and parameter rows stay inside the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color(0xFF1E1E24),
                    shape = RoundedCornerShape(4.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color(0xFF2E2E38),
                    shape = RoundedCornerShape(4.dp)
                )
                .clip(RoundedCornerShape(4.dp))
        ) {
            // -----------------------------------------
            // ইফেক্ট হেডার রো (Header Row)
            // -----------------------------------------
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // বাম পাশে clickable এরিয়া, যা ক্লিক করলে আইটেম এক্সপান্ড/কোলাপস করবে
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onExpandedEffectIndexChange(if (isExpanded) -1 else index) }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ✨ এক্সপান্ড/কোলাপস আইকন
                    Icon(
                        imageVector = if (isExpanded) Icons.Default.ArrowDropDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "Expand/Collapse",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                    // Clicking anywhere in this weighted row toggles expansion. It sends this
                    // index to open the card, or -1 to close it when it is already open. The other
                    // header buttons sit outside this row, so their clicks never toggle expansion.
                    Spacer(modifier = Modifier.width(6.dp))
                    // ✨ ইফেক্ট নাম
                    Text(
                        text = effectName,
                        color = if (isDisabled) Color.Gray else Color.White,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                        textDecoration = if (isDisabled) TextDecoration.LineThrough else null
                    )
                }

                // ✨ ইফেক্ট চালু/বন্ধ টগল
                IconButton(
                    onClick = { onToggleEffectDisable(index, !isDisabled) },
                    modifier = Modifier.size(24.dp)
                ) {
                    // The toggle callback receives the inverted current flag. For example, if the
                    // flag is currently false, the click sends (index, true) and asks the caller
                    // to disable the effect.
                    EffectControlsPanelVisibilityIcon(isDisabled)
                }

                Spacer(modifier = Modifier.width(6.dp))

                // ✨ মেনু আইকন (Menu Icon)
                val showMenu = remember { mutableStateOf(false) }
                // The open state of the menu is remembered separately for each card, so opening
                // the menu on one effect leaves the others closed. The popup is composed only
                // while that state is true.
                Box {
                    IconButton(
                        onClick = { showMenu.value = true },
                        modifier = Modifier.size(24.dp)
                    ) {
                        optionsIcon()
                    }
                    if (showMenu.value) {
                        // Dismissing the popup, for example by tapping outside it, only clears the
                        // local showMenu flag. None of the effect callbacks runs on dismiss.
                        Popup(
                            alignment = Alignment.BottomEnd,
                            offset = IntOffset(-10, -35),
                            onDismissRequest = { showMenu.value = false }
                        ) {
                            // The menu content receives the position, the effect name, the last
                            // copied effect name, the action callbacks, and both the menu flag and
                            // the details-dialog state. It can therefore close itself and open the
                            // details dialog without this class doing anything more.
                            EffectControlsPanelSurfaceContent(
                                index,
                                onResetEffectDefaults,
                                onDuplicateEffect,
                                onCopyEffect,
                                copiedEffectName,
                                effectName,
                                onPasteEffectSettings,
                                onRemoveEffect,
                                showMenu,
                                detailsDialogEffectIndex,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(6.dp))

                // ✨ খোলা অবস্থায় রিমুভ বাটন, বন্ধ অবস্থায় ড্রাগ হ্যান্ডেল
                if (isExpanded) {
                    // The delete button replaces the drag handle while the card is open, so an
                    // open card can be removed but cannot be dragged. The removal goes straight to
                    // the caller with no history call made here.
                    IconButton(onClick = { onRemoveEffect(index) }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Delete, contentDescription = "Remove", modifier = Modifier.size(16.dp), tint = Color.Gray)
                    }
                } else {
                    // dragOffset holds the vertical distance in pixels that has built up since the
                    // last reorder step, or since the drag began. It is reset to 0 on start, end,
                    // cancel and after every step.
                    val dragOffset = remember { mutableFloatStateOf(0f) }
                    // The pointerInput block below is keyed on Unit, so its coroutine is not
                    // restarted on recomposition. These updated-state wrappers let it read the
                    // latest position, effect list and reorder callback instead of the values
                    // captured when the gesture handler was first installed.
                    val currentIndex by rememberUpdatedState(index)
                    val currentEffects by rememberUpdatedState(activeLayer.effects)
                    val currentOnReorderEffect by rememberUpdatedState(onReorderEffect)
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .pointerInput(Unit) {
                                // dragIndex tracks where the dragged effect sits during the
                                // gesture. It advances after each successful reorder, so later
                                // steps move the effect on from its new position instead of its
                                // starting one.
                                var dragIndex = currentIndex
                                // When a drag starts, any expanded card is collapsed by sending
                                // -1, and the tracking index and offset are reset. A gesture
                                // therefore always begins from this card's current position and a
                                // zero offset.
                                detectVerticalDragGestures(
                                    onDragStart = {
                                        onExpandedEffectIndexChange(-1)
                                        dragIndex = currentIndex
                                        dragOffset.floatValue = 0f
                                    },
                                    onDragEnd = { dragOffset.floatValue = 0f },
                                    onDragCancel = { dragOffset.floatValue = 0f }
                                ) { change, dragAmount ->
                                    change.consume()
                                    // Consuming the change keeps the drag from also scrolling the
                                    // surrounding list while the handle is being moved.
                                    dragOffset.floatValue += dragAmount
                                    // হ্যান্ডেলের উচ্চতা পরিমাণ টানলে এক ধাপ সরানো হয়
                                    val step = size.height.toFloat()
                                    // Example: if the handle is 78 px tall and the offset reaches
                                    // +80, a downward step fires and the effect moves from
                                    // dragIndex to dragIndex + 1. A step of 0, before the handle
                                    // has been measured, never reorders.
                                    if (step > 0f && abs(dragOffset.floatValue) >= step) {
                                        // A positive offset means the finger moved down, which
                                        // moves the effect to a higher index. A negative offset
                                        // moves it to a lower index. Only one position changes per
                                        // step, however far past the threshold the offset went.
                                        val target = if (dragOffset.floatValue > 0f) dragIndex + 1 else dragIndex - 1
                                        // At the ends of the list the target falls outside the
                                        // indices, for example -1 at the top. In that case no
                                        // reorder is sent and dragIndex stays where it is.
                                        if (target in currentEffects.indices) {
                                            currentOnReorderEffect(dragIndex, target)
                                            dragIndex = target
                                        }
                                        // The offset is cleared even when the target was out of
                                        // range, so dragging past the first or last effect does
                                        // not build up distance that would fire later.
                                        dragOffset.floatValue = 0f
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Menu, contentDescription = "Drag Handle", modifier = Modifier.size(16.dp), tint = Color.Gray)
                    }
                }
            }

            // Header Separator Line (Color=#FF2E2E38, Thickness=0.5dp)
            if (isExpanded) {
                // The thin divider appears only while the card is open, separating the header from
                // the parameter rows below it.
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF2E2E38)))
            }

            // ✨ অ্যাকর্ডিয়ন বডি সেকশন (Expanded Body Section Panel)
            if (isExpanded) {
                // The body is composed only for the expanded card, so parameter lists are built
                // just for that one effect and never for collapsed cards.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF131318))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // The list is rebuilt on every recomposition of the open body, from the layer,
                    // the playhead time, the parameter map, the effect name and the position. Each
                    // item then supplies the propName, label, range, step, default, integer flag
                    // and current value that the row below uses.
                    val parameters: List<FxParameterItem> =
                        getParametersForEffect(activeLayer, currentTimeMs, layerEffectParams, effectName, index)
                    for (item in parameters) {
                        // A row counts as active if its propName equals activePropKey, or if
                        // activeEffectProperty matches either its label or its propName. Clicking
                        // a row stores the propName, which satisfies the last test.
                        val isPropertyActive = activePropKey == item.propName ||
                            activeEffectProperty == item.label ||
                            activeEffectProperty == item.propName
                        // A null keyframe map or a missing entry both give an empty list. The
                        // property then shows no keyframe dot and its edits skip the keyframe
                        // callback.
                        val keyframes: List<Keyframe> = activeLayer.keyframes?.get(item.propName) ?: emptyList()
                        // বর্তমান সময়ের ৫০ms এর মধ্যে কোনো কীফ্রেম আছে কিনা
                        val hasKeyframeAtCurrentTime = keyframes.any { abs(it.timeMs - currentTimeMs) <= 50L }

                        // মান বদলালে কীফ্রেম থাকলে সেটাও আপডেট হয়
                        val onValueChange: (Float) -> Unit = { newValue ->
                            onEffectParamChange(item.propName, newValue)
                            if (keyframes.isNotEmpty()) {
                                // The parameter is written first and the keyframe second. Because
                                // this call happens only when keyframes already exist, editing a
                                // property that has no keyframes never reaches
                                // onUpdateOrAddKeyframe.
                                onUpdateOrAddKeyframe(item.propName, newValue)
                            }
                        }

                        // The whole row is clickable to mark its property as active. This sends
                        // the propName, never the label, even when the highlight was triggered by
                        // a label match.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(38.dp)
                                .background(
                                    if (isPropertyActive) AppSettings.accentColor.copy(alpha = 0.08f) else Color.Transparent,
                                    RoundedCornerShape(4.dp)
                                )
                                .clickable { onActiveEffectPropertyChange(item.propName) }
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The narrow bar is drawn on every row so all the labels line up, but
                            // it is given a color only on the active row.
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .height(16.dp)
                                    .background(
                                        if (isPropertyActive) AppSettings.accentColor else Color.Transparent,
                                        RoundedCornerShape(1.5.dp)
                                    )
                            )
                            Spacer(modifier = Modifier.width(6.dp))

                            Row(
                                modifier = Modifier
                                    .width(96.dp)
                                    .padding(end = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Label color follows a fixed priority: a keyframe near the
                                // current time comes first, then the active state, then the
                                // default. An active row that sits on a keyframe therefore shows
                                // the keyframe color.
                                Text(
                                    text = item.label,
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = if (hasKeyframeAtCurrentTime) Color(0xFF00E5FF)
                                    else if (isPropertyActive) Color.White else Color.Gray,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                // The dot shows whenever the property has any keyframes at all,
                                // even when none of them is near the current time.
                                if (keyframes.isNotEmpty()) {
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .background(Color(0xFF00E5FF), CircleShape)
                                    )
                                }
                            }

                            // A row becomes a toggle if its label is in this list, or if its item
                            // is an integer with range 0..1 and step 1. Toggle is tested before
                            // dropdown and stepper, so an integer "Seed" with range 0..1 would
                            // render as a switch.
                            val isToggle = listOf(
                                "Motion Blur", "Repeat Edge Pixels", "Mirror Edges",
                                "Mirror", "Invert", "Invert Alpha", "Has Shadow"
                            ).contains(item.label) ||
                                (item.rangeMin == 0f && item.rangeMax == 1f && item.scaleFactor == 1f && item.isInt)
                            // Dropdowns are chosen by label alone. Each listed label gets a fixed
                            // set of options in the when below.
                            val isDropdown = listOf(
                                "Dimension", "Blur Channels", "Bokeh Shape",
                                "Edge Wrap (Mirror)", "Wrap Mode", "Edge Wrap"
                            ).contains(item.label)
                            val isStepper = listOf("Random Seed", "Seed", "Passes", "Samples").contains(item.label)

                            // The checks are exclusive and run in order: toggle, then dropdown,
                            // then stepper, then a plain drag wheel for any other parameter.
                            if (isToggle) {
                                // The stored float is read as on when it is above 0.5. For
                                // example, 0.6 shows ON and 0.5 shows OFF. The switch writes back
                                // only exactly 1 or 0.
                                val checked = item.value > 0.5f
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // History is saved before the value changes, so undo returns
                                    // to the state the switch had before it was flipped.
                                    Switch(
                                        checked = checked,
                                        onCheckedChange = { isOn ->
                                            onSaveToHistory()
                                            onValueChange(if (isOn) 1f else 0f)
                                        },
                                        modifier = Modifier.scale(0.75f),
                                        colors = SwitchDefaults.colors(
                                            checkedThumbColor = AppSettings.accentColor,
                                            checkedTrackColor = AppSettings.accentColor.copy(alpha = 0.5f),
                                            uncheckedThumbColor = Color.Gray,
                                            uncheckedTrackColor = Color(0xFF242430)
                                        )
                                    )
                                    Box(
                                        modifier = Modifier
                                            .height(22.dp)
                                            .background(
                                                if (checked) AppSettings.accentColor.copy(alpha = 0.15f) else Color(0xFF16161E),
                                                RoundedCornerShape(4.dp)
                                            )
                                            .border(
                                                0.6.dp,
                                                if (checked) AppSettings.accentColor else Color(0xFF2A2A35),
                                                RoundedCornerShape(4.dp)
                                            )
                                            .padding(horizontal = 8.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = if (checked) "ON" else "OFF",
                                            color = if (checked) AppSettings.accentColor else Color.Gray,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            } else if (isDropdown) {
                                // Each option pairs a display label with the float stored for it.
                                // Labels that match isDropdown but no specific case fall back to a
                                // two-option 0/1 set.
                                val options = when (item.label) {
                                    "Dimension" -> listOf("Both" to 0f, "Horiz" to 1f, "Vert" to 2f)
                                    "Blur Channels" -> listOf("All" to 0f, "RGB" to 1f, "Alpha" to 2f)
                                    "Bokeh Shape" -> listOf("Circle" to 0f, "Hex" to 1f, "Oct" to 2f)
                                    "Edge Wrap (Mirror)", "Wrap Mode", "Edge Wrap" ->
                                        listOf("Mirror" to 0f, "Tile" to 1f, "Off" to 2f)
                                    else -> listOf("0" to 0f, "1" to 1f)
                                }
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(26.dp)
                                        .background(Color(0xFF13131A), RoundedCornerShape(6.dp))
                                        .border(0.6.dp, Color(0xFF242432), RoundedCornerShape(6.dp))
                                        .padding(2.dp),
                                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    for ((optionLabel, optionValue) in options) {
                                        // Selection allows a tolerance of 0.2, so a value of 1.1
                                        // still highlights the option stored as 1. A value of 1.5
                                        // highlights no option.
                                        val isSelected = abs(item.value - optionValue) < 0.2f
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .fillMaxHeight()
                                                .background(
                                                    if (isSelected) Color(0xFF2A2A3E) else Color.Transparent,
                                                    RoundedCornerShape(4.dp)
                                                )
                                                .border(
                                                    0.6.dp,
                                                    if (isSelected) AppSettings.accentColor else Color.Transparent,
                                                    RoundedCornerShape(4.dp)
                                                )
                                                .clickable {
                                                    // Picking an option, even one that is already
                                                    // selected, saves history and writes that option's
                                                    // exact value.
                                                    onSaveToHistory()
                                                    onValueChange(optionValue)
                                                },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = optionLabel,
                                                color = if (isSelected) Color.White else Color.Gray,
                                                fontSize = 9.5.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            } else if (isStepper) {
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = 4.dp),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(24.dp)
                                            .background(Color(0xFF1A1A24), RoundedCornerShape(4.dp))
                                            .border(0.5.dp, Color(0xFF2A2A38), RoundedCornerShape(4.dp))
                                            .clickable {
                                                onSaveToHistory()
                                                // The stepper buttons move by whole units clamped to
                                                // the item's range. For example, with value 0 and
                                                // rangeMin 0 the minus button writes 0 again. They
                                                // do not use scaleFactor, which applies only to the
                                                // wheel.
                                                onValueChange((item.value - 1f).coerceIn(item.rangeMin, item.rangeMax))
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("-", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // The wheel reports a delta, not an absolute value. The delta
                                    // is added to the current value and clamped, so with range
                                    // 0..10 a value of 9.5 plus a delta of 2 becomes 10.
                                    ParameterDragWheel(
                                        value = item.value,
                                        propName = item.propName,
                                        onValueChange = { delta ->
                                            onValueChange((item.value + delta).coerceIn(item.rangeMin, item.rangeMax))
                                        },
                                        showCurve = false,
                                        onDragStart = onSaveToHistory,
                                        step = item.scaleFactor,
                                        valueRange = item.rangeMin..item.rangeMax,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Box(
                                        modifier = Modifier
                                            .size(24.dp)
                                            .background(Color(0xFF1A1A24), RoundedCornerShape(4.dp))
                                            .border(0.5.dp, Color(0xFF2A2A38), RoundedCornerShape(4.dp))
                                            .clickable {
                                                onSaveToHistory()
                                                onValueChange((item.value + 1f).coerceIn(item.rangeMin, item.rangeMax))
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("+", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Box(
                                        modifier = Modifier
                                            .width(42.dp)
                                            .height(22.dp)
                                            .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                                            .border(
                                                0.5.dp,
                                                if (isPropertyActive) AppSettings.accentColor else Color(0xFF2A2A35),
                                                RoundedCornerShape(4.dp)
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The stepper readout shows the value truncated to an
                                        // integer, so 3.9 is displayed as 3.
                                        Text(
                                            text = item.value.toInt().toString(),
                                            color = Color(if (isPropertyActive) 0xFF00E5FF else 0xFF1976D2),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            } else {
                                // This is the general case for any parameter that is not a toggle,
                                // dropdown or stepper. onDragStart saves history once per drag, so
                                // a whole drag of many deltas undoes as a single step.
                                ParameterDragWheel(
                                    value = item.value,
                                    propName = item.propName,
                                    onValueChange = { delta ->
                                        onValueChange((item.value + delta).coerceIn(item.rangeMin, item.rangeMax))
                                    },
                                    showCurve = false,
                                    onDragStart = onSaveToHistory,
                                    step = item.scaleFactor,
                                    valueRange = item.rangeMin..item.rangeMax,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = 6.dp)
                                )
                                Box(
                                    modifier = Modifier
                                        .width(54.dp)
                                        .height(22.dp)
                                        .background(Color(0xFF131318), RoundedCornerShape(4.dp))
                                        .border(
                                            0.5.dp,
                                            if (isPropertyActive) AppSettings.accentColor else Color(0xFF2A2A35),
                                            RoundedCornerShape(4.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Integer parameters are shown truncated. Others are formatted
                                    // to two decimals, so 0.456 is displayed as 0.46.
                                    val valueText = if (item.isInt) {
                                        item.value.toInt().toString()
                                    } else {
                                        "%.2f".format(item.value)
                                    }
                                    Text(
                                        text = valueText,
                                        color = Color(if (isPropertyActive) 0xFF00E5FF else 0xFF1976D2),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.width(6.dp))

                            // ডিফল্ট মানে রিসেট
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .clickable {
                                        // Reset goes through the same onValueChange path as the
                                        // other edits, so a property with keyframes also gets its
                                        // default written through the keyframe callback.
                                        onSaveToHistory()
                                        onValueChange(item.defaultValue)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.RotateLeft,
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = if (isPropertyActive) Color.LightGray else Color.Gray
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
