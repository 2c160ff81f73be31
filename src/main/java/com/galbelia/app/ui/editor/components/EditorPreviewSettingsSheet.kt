/*
 * Renders a top-anchored panel for preview resolution and frame rate. It is shown while the shared
 * showPreviewSettingsState flag is true and sits over a dimming scrim that clears the flag when
 * tapped. Each setting has a discrete slider and a row of tappable labels. Both read the stored
 * value from EditorScreenState to pick the highlighted stop. On change they write the new value
 * back to that state and pass it to NativeEngine. Resolution is stored as a scale factor and frame
 * rate as an integer, so each section maps between the stored value and a slider index in both
 * directions.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.EditorScreenState
import kotlin.math.roundToInt

/**
 * Reads and writes three fields of the given state: the visibility flag, the preview quality
 * factor and the preview frame rate. No other input drives the panel.
 */
@Composable
fun EditorPreviewSettingsSheet(state: EditorScreenState) {
    // The scrim appears and disappears at once, without the slide and fade the panel uses. It is
    // only composed while the flag is true, so it never blocks taps when the panel is hidden.
    if (state.showPreviewSettingsState.value) {
        // The click uses its own interaction source with a null indication, so tapping the scrim
        // closes the panel without drawing a ripple across the screen.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    state.showPreviewSettingsState.value = false
                }
        )
    }

    // The full-size container lets the panel align to the top edge. A negative offset equal to the
    // panel's own height slides it in from above the screen and back out the same way.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        AnimatedVisibility(
            visible = state.showPreviewSettingsState.value,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .zIndex(100f)
        ) {
            // Status bar padding pushes the controls below the system bar. Only the bottom corners
            // are rounded, because the panel hangs from the top edge.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .wrapContentHeight()
                    .background(
                        Color(0xFF181820),
                        RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)
                    )
                    .border(
                        width = 0.5.dp,
                        color = AppSettings.accentColor.copy(alpha = 0.3f),
                        shape = RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)
                    )
                    .padding(horizontal = 20.dp, vertical = 18.dp)
            ) {
                val currentRes = state.previewQualityState.value
                // The thresholds sit between the stored factors, so any value, listed or not,
                // falls into the nearest bucket. For example 0.75 passes the 0.85 check and gives
                // index 2 (720p), 0.4 gives index 1, and 1.0 falls to index 3.
                val resIndex = when {
                    currentRes <= 0.3f -> 0
                    currentRes <= 0.6f -> 1
                    currentRes <= 0.85f -> 2
                    else -> 3
                }

                // The labels line up by index with the factors below. Index i in one list must
                // mean the same stop in the other.
                val resources = listOf("360p", "540p", "720p", "1080p")
                // normalized setPreviewQuality values:
                // 1080p=1.0x, 720p=0.75x, 540p=0.5x, 360p=0.25x
                val resValuesVec = listOf(0.25f, 0.5f, 0.75f, 1.0f)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Preview Resolution",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        tint = Color.Gray,
                        modifier = Modifier.size(13.dp)
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                // The slider position is kept locally as a float so the thumb moves smoothly while
                // dragging. Keying it on the stored factor resets it to the matching stop whenever
                // the quality changes elsewhere.
                val sliderValue = remember(currentRes) { mutableFloatStateOf(resIndex.toFloat()) }
                // With a range of 0 to 3 and two steps, the slider snaps to four stops, 0, 1, 2
                // and 3, one for each resolution.
                Slider(
                    value = sliderValue.floatValue,
                    onValueChange = { float ->
                        sliderValue.floatValue = float
                        val idx = float.roundToInt().coerceIn(0, 3)
                        val targetVal = resValuesVec[idx]
                        if (state.previewQualityState.value != targetVal) {
                            // The state and the engine update only when the target factor actually
                            // differs. A drag that stays near one stop therefore calls the engine
                            // once, not on every frame.
                            state.previewQualityState.value = targetVal
                            com.galbelia.app.native_.NativeEngine.setPreviewQuality(targetVal)
                        }
                    },
                    valueRange = 0f..3f,
                    steps = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp),
                    thumb = {
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .height(20.dp)
                                .width(4.dp)
                                .background(Color.White, RoundedCornerShape(2.dp))

                        )
                    },
                    track = { sliderState ->
                        androidx.compose.material3.SliderDefaults.Track(
                            sliderState = sliderState,
                            colors = androidx.compose.material3.SliderDefaults.colors(
                                activeTrackColor = Color.White,
                                inactiveTrackColor = Color.Gray.copy(alpha = 0.4f),
                                disabledActiveTrackColor = Color.White,
                                disabledInactiveTrackColor = Color.Gray.copy(alpha = 0.4f)
                            ),
                            thumbTrackGapSize = 0.dp,
                            modifier = Modifier.height(4.dp)
                        )
                    }
                )

                // Space-between spreads the four labels roughly under the slider stops. The small
                // horizontal padding nudges the first and last labels inward toward the end stops.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    resources.forEachIndexed { i, res ->
                        Text(
                            text = res,
                            color = if (i == resIndex) AppSettings.accentColor else Color.Gray,
                            fontSize = 10.sp,
                            fontWeight = if (i == resIndex) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.clickable {
                                // A label tap sets the slider, the state and the engine directly
                                // with no equality check. Tapping the already selected label calls
                                // the engine again with the same value.
                                sliderValue.floatValue = i.toFloat()
                                state.previewQualityState.value = resValuesVec[i]
                                com.galbelia.app.native_.NativeEngine.setPreviewQuality(resValuesVec[i])
                            }
                        )
                    }
                }
                // The performance note shows for every resolution except the highest, index 3.
                if (resIndex < 3) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF2B1F14), RoundedCornerShape(8.dp))
                            .border(0.5.dp, Color(0xFFFFB020), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            tint = Color(0xFFFFB020),
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Lower preview resolution scales down GPU viewport rendering during playback for fast performance.",
                            color = Color(0xFFFFE0B2),
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                val fpsValues = listOf(24, 25, 30, 50, 60)
                // A frame rate missing from the list falls back to index 2, which is 30, for
                // display only; the stored value is left unchanged. For example 48 gives -1 from
                // indexOf, so the "30" label is highlighted.
                val fpsIndex = fpsValues.indexOf(state.previewFpsState.intValue).let { if (it == -1) 2 else it }

                Text(
                    text = "Frame rate",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(10.dp))

                // As with resolution, the local float position is keyed on the stored frame rate.
                // An outside change moves the thumb to the new stop.
                val sliderFpsValue = remember(state.previewFpsState.intValue) { mutableFloatStateOf(fpsIndex.toFloat()) }
                // With a range of 0 to 4 and three steps, the slider snaps to five stops, one for
                // each entry in fpsValues.
                Slider(
                    value = sliderFpsValue.floatValue,
                    onValueChange = { float ->
                        sliderFpsValue.floatValue = float
                        val idx = float.roundToInt().coerceIn(0, 4)
                        val targetFps = fpsValues[idx]
                        if (state.previewFpsState.intValue != targetFps) {
                            // The state and the engine update only when the chosen frame rate
                            // differs from the stored one. Repeated drag events at the same stop
                            // cause no further calls.
                            state.previewFpsState.intValue = targetFps
                            com.galbelia.app.native_.NativeEngine.setPreviewFps(targetFps)
                        }
                    },
                    valueRange = 0f..4f,
                    steps = 3,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp),
                    thumb = {
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .height(20.dp)
                                .width(4.dp)
                                .background(Color.White, RoundedCornerShape(2.dp))
                        )
                    },
                    track = { sliderState ->
                        androidx.compose.material3.SliderDefaults.Track(
                            sliderState = sliderState,
                            colors = androidx.compose.material3.SliderDefaults.colors(
                                activeTrackColor = Color.White,
                                inactiveTrackColor = Color.Gray.copy(alpha = 0.4f),
                                disabledActiveTrackColor = Color.White,
                                disabledInactiveTrackColor = Color.Gray.copy(alpha = 0.4f)
                            ),
                            thumbTrackGapSize = 0.dp,
                            modifier = Modifier.height(4.dp)
                        )
                    }
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each label shows its frame rate as text and is highlighted when its index
                    // matches fpsIndex. If the stored rate is not in the list, that means the
                    // fallback 30.
                    fpsValues.forEachIndexed { i, fps ->
                        Text(
                            text = fps.toString(),
                            color = if (i == fpsIndex) AppSettings.accentColor else Color.Gray,
                            fontSize = 10.sp,
                            fontWeight = if (i == fpsIndex) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.clickable {
                                // A tap applies the frame rate at once to the slider, the state
                                // and the engine. It skips the change check that the slider path
                                // uses.
                                sliderFpsValue.floatValue = i.toFloat()
                                state.previewFpsState.intValue = fps
                                com.galbelia.app.native_.NativeEngine.setPreviewFps(fps)
                            }
                        )
                    }
                }
            }
        }
    }
}
