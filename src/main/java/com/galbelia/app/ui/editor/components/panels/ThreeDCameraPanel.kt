/*
 * Builds the 3D editing panel and the helpers its rows and toggles call. ThreeDPanel works out the
 * active property's keyframe key and current value, draws a sidebar whose diamond toggles that
 * property's keyframe at the playhead, and lists one tab's rows in a LazyColumn chosen by a
 * remembered tab state. updateProperty carries a row's new value to its holder, the layer and,
 * when needed, a keyframe. The scene-wide update helpers write their MutableState holders first
 * and then pass the whole set of values to NativeEngine in one call. The grid, axes, density and
 * advanced-option holders are remembered inside ThreeDPanel, so they return to their initial
 * values once it leaves composition.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * The 3D panel: a sidebar (back, keyframe diamond for the active property) next to tabs.
 * "Angle & Depth" turns and pushes the selected layer (locked while a camera is selected),
 * "Camera" moves the scene camera (locked until one is), "Scene" holds the view presets, the
 * floor grid and axes and the advanced camera options. Values come in as the editor's holders;
 * edits go out through onPropertyChange and, while a property is keyframed, onUpdateOrAddKeyframe.
 * The grid density, the axes and the advanced options are the panel's own, sent to the engine.
 */
@Composable
fun ThreeDPanel(
    rotationX: Float,
    onRotationXChange: (Float) -> Unit,
    rotationY: Float,
    onRotationYChange: (Float) -> Unit,
    rotationZ: Float,
    onRotationZChange: (Float) -> Unit,
    depthVal: Float,
    onDepthValChange: (Float) -> Unit,
    cameraPosX: Float,
    onCameraPosXChange: (Float) -> Unit,
    cameraPosY: Float,
    onCameraPosYChange: (Float) -> Unit,
    cameraPosZ: Float,
    onCameraPosZChange: (Float) -> Unit,
    cameraRotX: MutableState<Float>,
    cameraRotY: MutableState<Float>,
    cameraRotZ: MutableState<Float>,
    fov: MutableState<Float>,
    focusDistance: MutableState<Float>,
    apertureBlur: MutableState<Float>,
    orbitRotX: MutableState<Float>,
    orbitRotY: MutableState<Float>,
    activeViewName: MutableState<String>,
    showGrid: MutableState<Boolean>,
    isCameraSelected: Boolean,
    stopwatchRotX: Boolean,
    stopwatchRotY: Boolean,
    stopwatchRotZ: Boolean,
    stopwatchDepth: Boolean,
    stopwatchCamPosX: Boolean,
    stopwatchCamPosY: Boolean,
    stopwatchCamPosZ: Boolean,
    stopwatchCamRotX: Boolean,
    stopwatchCamRotY: Boolean,
    stopwatchCamRotZ: Boolean,
    stopwatchFov: Boolean,
    stopwatchFocusDistance: Boolean,
    stopwatchApertureBlur: Boolean,
    layers: List<TimelineLayer>,
    selectedLayerId: String,
    currentTimeMs: Long,
    activeProperty: String,
    onActivePropertyChange: (String) -> Unit,
    onPropertyChange: (String, Float) -> Unit,
    onUpdateOrAddKeyframe: (String, Float) -> Unit,
    onToggleKeyframeAtPlayhead: (String, Float) -> Unit,
    onSaveToHistory: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on isCameraSelected, so the tab resets whenever the selection switches: a camera opens
    // on "Camera", anything else on "Angle & Depth". While the key stays the same, the user's
    // pick, "Scene" included, survives recomposition.
    val selectedTab = remember(isCameraSelected) { mutableStateOf(if (isCameraSelected) "Camera" else "Angle & Depth") }
    // The Scene tab's own holders. They are passed to the Scene items, and only the update helpers
    // below forward their values to the engine.
    val showAxes = remember { mutableStateOf(false) }
    // The starting density is 100. The engine hears of it only once updateEnvGrid runs with this
    // holder.
    val gridDensity = remember { mutableFloatStateOf(100f) }
    val autoDamping = remember { mutableStateOf(false) }
    val targetTracking = remember { mutableStateOf(false) }
    val showFrustumCone = remember { mutableStateOf(false) }
    val showClipLabels = remember { mutableStateOf(false) }
    val showCameraGizmo = remember { mutableStateOf(false) }
    // Only ToggleMotionBlurItem receives this holder, and none of the helpers in this file sends
    // it anywhere.
    val motionBlur = remember { mutableStateOf(false) }
    // Null for any label missing from threeDPropertyKey, such as a Scene-tab row made active. With
    // a null key the diamond is disabled and drawn unfilled.
    val activeKey = threeDPropertyKey(activeProperty)
    // Picks the live value of the active property so the diamond can key it. For example, "Field
    // of View" maps to "fovVal", which reads fov.value. Null and unknown keys give 0f, but the
    // disabled diamond never sends that value.
    val activeValue = when (activeKey) {
        "rotationX" -> rotationX
        "rotationY" -> rotationY
        "rotationZ" -> rotationZ
        "depthVal" -> depthVal
        "cameraPosX" -> cameraPosX
        "cameraPosY" -> cameraPosY
        "cameraPosZ" -> cameraPosZ
        "cameraRotX" -> cameraRotX.value
        "cameraRotY" -> cameraRotY.value
        "cameraRotZ" -> cameraRotZ.value
        "fovVal" -> fov.value
        "focusDistance" -> focusDistance.value
        "apertureBlur" -> apertureBlur.value
        else -> 0f
    }
    // The && stops hasKeyframeAtPlayhead from ever running with a null key. The result drives both
    // the fill and the border of the diamond.
    val keyAtPlayhead = activeKey != null && hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, activeKey)
    // Read once per composition and handed to the tab row.
    val accent = AppSettings.accentColor

    // The clip uses the same top-rounded shape as the background, so children cannot paint over
    // the rounded corners.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
    ) {
        // A fixed 46 dp sidebar. The LazyColumn takes the remaining width through weight(1f).
        Column(
            modifier = Modifier.width(46.dp).fillMaxHeight().background(Color(0xFF18181F)).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Back only calls onDismiss and saves no history.
            IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White, modifier = Modifier.size(20.dp))
            }
            // A one-pixel divider between Back and the keyframe diamond.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))
            // Adds or removes the active property's keyframe at the playhead (not for grid density).
            Box(
                modifier = Modifier
                    .semantics { contentDescription = "Keyframe" }
                    .clickable(enabled = activeKey != null) {
                        // History is saved before the toggle, so an undo returns to the state
                        // before the keyframe was added or removed.
                        onSaveToHistory()
                        // The !! cannot throw here, because the clickable is disabled whenever
                        // activeKey is null.
                        onToggleKeyframeAtPlayhead(activeKey!!, activeValue)
                    }
                    .padding(4.dp)
            ) {
                // A 16 dp square turned 45° to form the diamond. Its fill and border both follow
                // keyAtPlayhead, so a property that has keyframes only elsewhere still shows a
                // grey outline.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .graphicsLayer { this.rotationZ = 45f }
                        .background(if (keyAtPlayhead) Color(0xFF00E5FF) else Color.Transparent)
                        .border(1.5.dp, if (keyAtPlayhead) Color(0xFF00E5FF) else Color.Gray)
                )
            }
        }
        // Its items depend on selectedTab. Changing tabs replaces the whole list after the tab
        // row.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The tab row writes selectedTab, which the when below reads. It also gets
            // isCameraSelected and the accent colour.
            item { ThreeDPanelTabLambda(listOf("Angle & Depth", "Camera", "Scene"), isCameraSelected, selectedTab, accent)(this) }
            // Any value other than the first two names falls to the else branch, so the "Scene"
            // tab is simply the default case.
            when (selectedTab.value) {
                "Angle & Depth" -> {
                    // A fixed item that takes none of the panel's values, placed between the tabs
                    // and the rotation rows.
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_3)
                    // Each layer row gets its value, the active-property pair, onPropertyChange,
                    // the layers, the selected id and the time for its keyframe marks, its
                    // stopwatch flag, its setter and onSaveToHistory. The order differs between
                    // items: the rotation items take the setter after the stopwatch, while the
                    // camera-position items take it before onPropertyChange.
                    item { RotationXItem(rotationX, activeProperty, onActivePropertyChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchRotX, onRotationXChange, onSaveToHistory, currentTimeMs)(this) }
                    item { RotationYScrubberItem(rotationY, activeProperty, onActivePropertyChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchRotY, onRotationYChange, onSaveToHistory, currentTimeMs) }
                    item { RotationZScrubberItem(rotationZ, activeProperty, onActivePropertyChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchRotZ, onRotationZChange, onSaveToHistory, currentTimeMs)(this) }
                    // A fixed item with no panel state, placed between Rotation Z and the depth
                    // row.
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_4)
                    item { DepthZScrubberItem(depthVal, activeProperty, onActivePropertyChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchDepth, onDepthValChange, onSaveToHistory, currentTimeMs)(this) }
                }
                "Camera" -> {
                    // A fixed item with no panel state, placed at the top of the Camera tab.
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_5)
                    item { CamPosXScrubber(cameraPosX, activeProperty, onActivePropertyChange, onCameraPosXChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosX, onSaveToHistory, currentTimeMs) }
                    // CamPosYItem and CamPosZItem return an object whose Content() draws the row.
                    // It is called with that object as the receiver.
                    item { with(CamPosYItem(cameraPosY, activeProperty, onActivePropertyChange, onCameraPosYChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosY, onSaveToHistory, currentTimeMs)) { Content() } }
                    item { with(CamPosZItem(cameraPosZ, activeProperty, onActivePropertyChange, onCameraPosZChange, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosZ, onSaveToHistory, currentTimeMs)) { Content() } }
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_6)
                    // Each camera-rotation item gets all three rotation holders, its own first: X
                    // gets (X, Y, Z), Y gets (Y, X, Z) and Z gets (Z, X, Y). This matches
                    // updateSceneCamRot, which needs all three to send a full rotation.
                    item { CamRotXScrubberItem(activeProperty, onActivePropertyChange, cameraRotX, cameraRotY, cameraRotZ, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamRotX, onSaveToHistory, currentTimeMs)(this) }
                    item { CamRotYScrubberItem(activeProperty, onActivePropertyChange, cameraRotY, cameraRotX, cameraRotZ, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamRotY, onSaveToHistory, currentTimeMs)(this) }
                    item { CamRotZScrubberItem(activeProperty, onActivePropertyChange, cameraRotZ, cameraRotX, cameraRotY, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamRotZ, onSaveToHistory, currentTimeMs)(this) }
                    // A fixed item with no panel state, placed between the rotation rows and field
                    // of view.
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_7)
                    item { FovScrubberItem(activeProperty, onActivePropertyChange, fov, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchFov, onSaveToHistory, currentTimeMs)(this) }
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_8)
                    // Focus distance and aperture blur each get both depth-of-field holders, their
                    // own first, as updateDoF sends the pair together.
                    item { FocusDistanceScrubberItem(activeProperty, onActivePropertyChange, focusDistance, apertureBlur, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchFocusDistance, 1303.676f, onSaveToHistory, currentTimeMs)(this) }
                    item { ApertureBlurScrubberItem(activeProperty, onActivePropertyChange, apertureBlur, focusDistance, onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchApertureBlur, onSaveToHistory, currentTimeMs)(this) }
                }
                else -> {
                    // Receives the orbit holders and the view name, which are the three values
                    // updateOrbit writes.
                    item { ViewAnglePresets(activeViewName, orbitRotX, orbitRotY) }
                    // Each grid item gets all three grid holders, because updateEnvGrid always
                    // sends grid, axes and density together.
                    item { FloorGridToggleItem(showGrid, showAxes, gridDensity)(this) }
                    item { WorldCenterAxesToggleItem(showGrid, showAxes, gridDensity)(this) }
                    // It also gets the active-property pair. Density has no entry in
                    // threeDPropertyKey, so making it active leaves the diamond disabled.
                    item { GridDensityItem(activeProperty, onActivePropertyChange, gridDensity, showGrid, showAxes)(this) }
                    // Two fixed items with no panel state, placed between the grid items and the
                    // advanced options.
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_9)
                    item(content = `ComposableSingletons$ThreeDPanelKt`.lambda_10)
                    // Each advanced-option item gets all five holders, because updateAdvParams
                    // sends all five together even when only one changes.
                    item { CameraDampeningItem(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo)(this) }
                    item { TargetTrackingItem(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo)(this) }
                    item { FocusRangeConesItem(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo)(this) }
                    item { ToggleFocusInfoLabelsItem(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo) }
                    item { ToggleCameraGizmoItem(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo) }
                    // Motion blur is passed only its own holder.
                    item { ToggleMotionBlurItem(motionBlur) }
                }
            }
        }
    }
}

/** The keyframe key of a 3D panel row label; null for rows that are not keyframed. */
private fun threeDPropertyKey(label: String): String? = when (label) {
    "Rotation X" -> "rotationX"
    "Rotation Y" -> "rotationY"
    "Rotation Z" -> "rotationZ"
    "Depth Z" -> "depthVal"
    "Cam Pos X" -> "cameraPosX"
    "Cam Pos Y" -> "cameraPosY"
    "Cam Pos Z" -> "cameraPosZ"
    "Cam Rot X" -> "cameraRotX"
    "Cam Rot Y" -> "cameraRotY"
    "Cam Rot Z" -> "cameraRotZ"
    "Field of View" -> "fovVal"
    "Focus Distance" -> "focusDistance"
    "Aperture Blur" -> "apertureBlur"
    else -> null
}

/**
 * Applies a row's new value: first to the row's own holder (onLocalChange), then to the layer
 * through onPropertyChange, and as a keyframe at the playhead while the property's stopwatch is on
 * or the property already has keyframes on the selected layer.
 */
fun updateProperty(
    onPropertyChange: (String, Float) -> Unit,
    onUpdateOrAddKeyframe: (String, Float) -> Unit,
    selectedLayerId: String?,
    layers: List<TimelineLayer>,
    key: String,
    value: Float,
    shouldKeyframe: Boolean,
    onLocalChange: (Float) -> Unit = {}
) {
    // The row's holder is set first so the row shows the value at once, then the layer takes it,
    // then the keyframe is updated if needed. For example, with the stopwatch off but "rotationX"
    // already keyed, a drag still updates the keyframe at the playhead; with both false, only the
    // property changes.
    onLocalChange(value)
    onPropertyChange(key, value)
    // Because of the ||, hasAnyKeyframe runs only when shouldKeyframe is false.
    if (shouldKeyframe || hasAnyKeyframe(selectedLayerId, layers, key)) onUpdateOrAddKeyframe(key, value)
}

/** Sets each holder to the value beside it, then sends the values to the engine (send). */
private fun setAndSend(vararg holders: Pair<MutableState<*>, Any?>, send: () -> Unit) {
    // A star-projected holder cannot be written, so it is cast. Each pair must carry a value of
    // its holder's own type, and every caller in this file passes matching types.
    @Suppress("UNCHECKED_CAST")
    holders.forEach { (holder, value) -> (holder as MutableState<Any?>).value = value }
    // send runs after every holder is written. It closes over the helper's parameters, not the
    // holders. For example, updateSceneCamRot(x, y, z, rotY = 30f) keeps X and Z at their current
    // values, sets Y to 30, and sends (x.value, 30, z.value).
    send()
}

/** Sets the scene camera's rotation, one axis given, and sends all three to the engine. */
fun updateSceneCamRot(
    camRotXState: MutableState<Float>, camRotYState: MutableState<Float>, camRotZState: MutableState<Float>,
    rotX: Float = camRotXState.value, rotY: Float = camRotYState.value, rotZ: Float = camRotZState.value
) = setAndSend(camRotXState to rotX, camRotYState to rotY, camRotZState to rotZ) { NativeEngine.nativeSetSceneCameraRotation(rotX, rotY, rotZ) }

/** Turns the view to a preset orbit and names it as the active view. */
fun updateOrbit(
    orbitRotX: MutableState<Float>, orbitRotY: MutableState<Float>, activeViewName: MutableState<String>,
    rotX: Float, rotY: Float, name: String
) = setAndSend(orbitRotX to rotX, orbitRotY to rotY, activeViewName to name) { NativeEngine.nativeSetCamera3DOrbit(rotX, rotY) }

/** Sets one of the advanced camera options and sends all five to the engine. */
fun updateAdvParams(
    autoDampingState: MutableState<Boolean>, targetTrackingState: MutableState<Boolean>, frustumConeState: MutableState<Boolean>,
    clipLabelsState: MutableState<Boolean>, cameraGizmoState: MutableState<Boolean>,
    damping: Boolean = autoDampingState.value, tracking: Boolean = targetTrackingState.value, frustumCone: Boolean = frustumConeState.value,
    showClipLabels: Boolean = clipLabelsState.value, showCameraGizmo: Boolean = cameraGizmoState.value
) = setAndSend(
    autoDampingState to damping, targetTrackingState to tracking, frustumConeState to frustumCone, clipLabelsState to showClipLabels, cameraGizmoState to showCameraGizmo
) { NativeEngine.nativeSetAdvCameraParams(damping, tracking, frustumCone, showClipLabels, showCameraGizmo) }

/** Sets the floor grid, the world axes or the grid density and sends all three to the engine. */
fun updateEnvGrid(
    showGridState: MutableState<Boolean>, showAxesState: MutableState<Boolean>, gridDensityState: MutableState<Float>,
    showGrid: Boolean = showGridState.value, density: Float = gridDensityState.value, showAxes: Boolean = showAxesState.value
) = setAndSend(showGridState to showGrid, showAxesState to showAxes, gridDensityState to density) { NativeEngine.nativeSetEnvGridParams(showGrid, showAxes, density) }

/** Sets the focus distance or the aperture blur and sends both to the engine. */
fun updateDoF(
    focusDistanceState: MutableState<Float>, apertureBlurState: MutableState<Float>,
    focusDistance: Float = focusDistanceState.value, apertureBlur: Float = apertureBlurState.value
) = setAndSend(focusDistanceState to focusDistance, apertureBlurState to apertureBlur) { NativeEngine.nativeSetCamera3DDoF(focusDistance, apertureBlur) }

/** A labelled switch row; tapping anywhere on it flips the switch. */
@Composable
fun ToggleControlRow(label: String, isEnabled: Boolean, onToggle: (Boolean) -> Unit) {
    // The whole row flips the switch by passing !isEnabled. The Switch passes its own new state,
    // and both routes end in onToggle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clickable { onToggle(!isEnabled) }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The label turns grey while the option is off.
        Text(label, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, color = if (isEnabled) Color.White else Color.Gray)
        // graphicsLayer scales only the drawing to 70%, so the switch keeps its full layout size
        // within the 32 dp row.
        Switch(
            checked = isEnabled,
            onCheckedChange = onToggle,
            modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f },
            colors = SwitchDefaults.colors(checkedTrackColor = AppSettings.accentColor)
        )
    }
}

/** A preset chip with its name, outlined in the accent colour while selected. */
@Composable
fun NormalTextPresetChip(name: String, isSelected: Boolean, onClick: () -> Unit) {
    // Selection changes both the background and the border colour. The whole chip, padding
    // included, is clickable.
    Box(
        modifier = Modifier
            .height(26.dp)
            .background(if (isSelected) Color(0xFF242434) else Color(0xFF101018), RoundedCornerShape(6.dp))
            .border(0.8.dp, if (isSelected) AppSettings.accentColor else Color(0xFF1E1E26), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Selection also makes the name bold and accent-coloured.
        Text(
            name,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            color = if (isSelected) AppSettings.accentColor else Color.Gray
        )
    }
}

/**
 * Draws a TransformStyleScrubberRow again with the arguments ThreeDPanelLambda22 holds, in the
 * composer it is handed (the row's restart lambda). The three masks are the compiler's change and
 * default bits; the row is drawn from the held values without them.
 */
fun recomposeSliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    isActive: Boolean,
    hasKeyframe: Boolean,
    hasKeyframeAtPlayhead: Boolean,
    onActivate: () -> Unit,
    onValueChange: (Float) -> Unit,
    onReset: () -> Unit,
    onSaveToHistory: () -> Unit,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer,
    force: Int
): Any {
    // The lambda captures the held row arguments. The changed, changed1 and default masks are not
    // read anywhere in this function.
    val row: @Composable () -> Unit = {
        TransformStyleScrubberRow(label, value, range, unit, isActive, hasKeyframe, hasKeyframeAtPlayhead, onActivate, onValueChange, onReset, onSaveToHistory)
    }
    // The composable lambda is invoked directly with the composer it was handed and force as its
    // int argument, so the row draws into that composer.
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, force)
    // The declared return type is Any, so Unit is returned explicitly.
    return Unit
}

/** The first view preset: the active camera. */
@Composable
fun LazyItemScope.ViewPresetOne(orbitRotX: MutableState<Float>, orbitRotY: MutableState<Float>, activeViewName: MutableState<String>) =
    ActiveCameraPresetItem(orbitRotX, orbitRotY, activeViewName)(this)

/** The second view preset: camera view 1. */
@Composable
fun LazyItemScope.ViewPresetTwo(orbitRotX: MutableState<Float>, orbitRotY: MutableState<Float>, activeViewName: MutableState<String>) =
    CameraView1PresetItem(orbitRotX, orbitRotY, activeViewName)(this)
