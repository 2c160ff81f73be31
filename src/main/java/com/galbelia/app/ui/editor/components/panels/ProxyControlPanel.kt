/*
 * Renders a bottom panel that manages the 360p proxy of the timeline layer chosen by
 * state.selectedLayerId. On every composition it looks that layer up in state.layers, and it
 * writes each change back by rebuilding the whole list, so the panel redraws from what it stored.
 * Local state mirrors the layer's proxy flag and tracks one transcode. The three State holders are
 * passed as objects to applyProxyTranscode, so the coroutine can report progress, end the
 * transcode and switch the layer on. AppleCapsuleToggle is a two-segment ON/OFF control that only
 * reports which side was tapped.
 */
package com.galbelia.app.ui.editor.components.panels

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.EditorScreenState
import kotlinx.coroutines.launch

/**
 * Shows a header with the proxy toggle and a close button. Below it comes either the selected
 * layer's proxy card with one action button, or a hint when no layer with a source uri is
 * selected.
 */
@Composable
fun ProxyControlPanel(
    state: EditorScreenState,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This scope is tied to the panel's composition, so a transcode launched from it is cancelled
    // if the panel leaves composition.
    val scope = rememberCoroutineScope()

    // This is null when nothing is selected or when no layer has the id. If ids repeat, the first
    // match wins.
    val selectedLayer = state.layers.find { it.id == state.selectedLayerId }
    // Keyed on the selected id and on that layer's own flag, so the local value is rebuilt
    // whenever either changes. For example, picking layer B after A, or a transcode setting B's
    // isProxyActive, restarts it from the stored flag. A null layer gives false.
    val isProxyActiveState = remember(state.selectedLayerId, selectedLayer?.isProxyActive) {
        mutableStateOf(selectedLayer?.isProxyActive == true)
    }
    // Kept as a State object as well as a delegate, so the same holder can be handed to
    // applyProxyTranscode and written from the coroutine.
    var isProxyActive by isProxyActiveState
    // Not keyed on the selection, so a running transcode and its progress stay in place if another
    // layer is selected meanwhile.
    val isTranscodingState = remember { mutableStateOf(false) }
    var isTranscoding by isTranscodingState
    // Holds a fraction from 0 to 1 that feeds both the bar and the percentage text below.
    val transcodeProgressState = remember { mutableFloatStateOf(0f) }
    var transcodeProgress by transcodeProgressState

    // Panel background with a top-rounded accent border
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(Color(0xFF131318))
            .border(0.5.dp, AppSettings.accentColor.copy(alpha = 0.3f), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(16.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title row holds the toggle. With no layer selected, the toggle only flips
                // the local value and writes nothing to state.layers.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.HighQuality,
                        contentDescription = "Proxy Engine",
                        modifier = Modifier.size(20.dp),
                        tint = AppSettings.accentColor
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "Clip Proxy",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(10.dp))
                    
                    // ON / OFF capsule switch
                    AppleCapsuleToggle(
                        isOn = isProxyActive,
                        onToggle = { active ->
                            isProxyActive = active
                            if (selectedLayer != null) {
                                // map builds a separate list before the clear below, so the edited
                                // copy is not lost when state.layers is emptied. Only the entry
                                // with the matching id changes.
                                val updated = state.layers.map { l ->
                                    if (l.id == selectedLayer.id) {
                                        // Toggling only changes isProxyActive. proxyUri is kept
                                        // as it is in both directions, so a layer with no proxy
                                        // still shows the Create button.
                                        l.copy(
                                            isProxyActive = active,
                                            proxyUri = l.proxyUri
                                        )
                                    } else l
                                }
                                // Clearing and refilling changes the contents in place instead of
                                // assigning a new list, so state.layers stays the same instance.
                                // This must follow the map above, which reads from it.
                                state.layers.clear()
                                state.layers.addAll(updated)
                            }
                        }
                    )
                }
                // Close only calls onDismiss and does nothing to a transcode that is still
                // running.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.Gray)
                }
            }

            Spacer(Modifier.height(12.dp))

            // The card and buttons need a layer with a non-empty source uri, because Create parses
            // that uri. Otherwise the hint box at the end is shown.
            if (selectedLayer != null && !selectedLayer.uri.isNullOrEmpty()) {
                // Decided by proxyUri alone, not by isProxyActive. A layer can therefore have a
                // proxy that is switched off and still show the Delete button.
                val hasProxy = !selectedLayer.proxyUri.isNullOrEmpty()

                // Layer status card
                androidx.compose.material3.Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = androidx.compose.material3.CardDefaults.cardColors(
                        containerColor = Color(0xFF1E1E26)
                    )
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = selectedLayer.name,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The badge is tinted green when a proxy exists and grey otherwise,
                            // matching the label inside it.
                            Box(
                                modifier = Modifier
                                    .background(
                                        if (hasProxy) Color(0xFF00E676).copy(alpha = 0.2f) else Color.Gray.copy(alpha = 0.2f),
                                        RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = if (hasProxy) "PROXY CREATED (360p)" else "NO PROXY",
                                    color = if (hasProxy) Color(0xFF00E676) else Color.LightGray,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = if (hasProxy) "360p Proxy video created & linked. 0-lag hardware decoding enabled." else "Transcode a lightweight 360p proxy video with 1-second keyframe intervals.",
                            color = Color.Gray,
                            fontSize = 11.sp
                        )
                        
                        // Shown only while isTranscoding is true. The Create click sets it and
                        // applyProxyTranscode clears it.
                        if (isTranscoding) {
                            Spacer(Modifier.height(8.dp))
                            LinearProgressIndicator(
                                progress = { transcodeProgress },
                                modifier = Modifier.fillMaxWidth().height(4.dp),
                                color = AppSettings.accentColor,
                                trackColor = Color.DarkGray
                            )
                            Spacer(Modifier.height(4.dp))
                            // The percentage is truncated, not rounded. A progress of 0.427 gives
                            // 42.7, which shows as 42%.
                            Text(
                                text = "Transcoding 360p Proxy... ${(transcodeProgress * 100).toInt()}%",
                                color = AppSettings.accentColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Control buttons row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only one action is offered at a time: Create when the layer has no proxy,
                    // Delete when it has one.
                    if (!hasProxy) {
                        // The layer passed on is the one read in this composition. Progress is
                        // reset to 0 before launch so the bar does not start from an earlier run's
                        // value. Because the button is enabled only while no transcode runs, a
                        // second launch is blocked until the first one clears isTranscoding.
                        Button(
                            onClick = {
                                val uri = Uri.parse(selectedLayer.uri)
                                isTranscoding = true
                                transcodeProgress = 0f

                                scope.launch {
                                    // The transcode clears isTranscoding when it ends, made or
                                    // not; only a made proxy switches the layer to it.
                                    applyProxyTranscode(
                                        context, uri, selectedLayer, state,
                                        transcodeProgressState, isTranscodingState, isProxyActiveState
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(40.dp),
                            enabled = !isTranscoding,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AppSettings.accentColor)
                        ) {
                            Icon(Icons.Default.HighQuality, contentDescription = null, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Create & Link 360p Proxy", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    } else {
                        // Clears the layer's proxy link and its flag in one rebuild, and turns the
                        // local toggle off right away so the header matches before the next
                        // composition. Only the layer's fields change here.
                        OutlinedButton(
                            onClick = {
                                isProxyActive = false
                                val updated = state.layers.map { l ->
                                    if (l.id == selectedLayer.id) {
                                        // A null proxyUri is what hasProxy tests, so on the next
                                        // composition the card shows NO PROXY and the Create
                                        // button returns.
                                        l.copy(proxyUri = null, isProxyActive = false)
                                    } else l
                                }
                                state.layers.clear()
                                state.layers.addAll(updated)
                            },
                            modifier = Modifier.fillMaxWidth().height(40.dp),
                            enabled = !isTranscoding,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF5252)),
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFFF5252))
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Delete Proxy (Revert to High-Res)", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                }
            } else {
                // Reached when no layer is selected, or when the selected layer's uri is null or
                // empty.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF1E1E26), RoundedCornerShape(8.dp))
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Select a video clip on the timeline to manage its Proxy", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Two tap targets sit side by side, and the filled one marks the current value. Each calls
 * onToggle with a fixed value, so tapping the side that is already on calls onToggle again with
 * the same value. The panel then rebuilds state.layers once more.
 */
@Composable
private fun AppleCapsuleToggle(
    isOn: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // The CircleShape background and border, plus the 2dp padding, inset both segments inside one
    // capsule outline.
    Row(
        modifier = Modifier
            .height(25.dp)
            .background(Color(0xFF0D0D14), CircleShape)
            .border(0.8.dp, Color(0xFF222232), CircleShape)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // OFF
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .background(if (!isOn) Color(0xFF282838) else Color.Transparent, CircleShape)
                .clickable { onToggle(false) }
                .padding(horizontal = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            // The OFF label turns white when selected and dims when not.
            Text("OFF", fontSize = 9.5.sp, fontWeight = FontWeight.Bold, color = if (!isOn) Color.White else Color(0xFFA0A0B4))
        }

        // ON
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .background(if (isOn) AppSettings.accentColor else Color.Transparent, CircleShape)
                .clickable { onToggle(true) }
                .padding(horizontal = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            // The ON label stays white whether its segment is accent-filled or transparent.
            Text("ON", fontSize = 9.5.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
}
