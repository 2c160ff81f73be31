/*
 * Draws three floating control bars over the editor preview, anchored to the bottom centre, bottom
 * end and bottom start of the enclosing Box. Every button reads and writes state held on the
 * shared EditorScreenState: the play, lock, zoom, panel and multi-select flags, the selection, and
 * the layer list. Reads go through each state's value inside composition, so flipping a flag in a
 * click handler redraws the matching icon or highlight. The split action is the one multi-step
 * edit: it records history first, then rebuilds the layer list and moves the selection to the new
 * clip.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.utils.findNestedComposition
import com.galbelia.app.ui.editor.utils.replaceLayerInTree
import com.galbelia.app.ui.editor.withoutIncomingTransition
import com.galbelia.app.ui.editor.withoutOutgoingTransition

/**
 * Declared on BoxScope because every row positions itself with align. minZoom and maxZoom bound
 * only the zoom buttons. Each button clamps just one side, so a zoom level already outside the
 * range is multiplied once more before it is clamped.
 */
@Composable
fun BoxScope.EditorPreviewControls(
    s: EditorScreenState,
    minZoom: Dp,
    maxZoom: Dp
) {
                        // Playback controls (previous keyframe, play/pause, next keyframe)
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 12.dp)
                                .height(38.dp)
                                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                                .padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Steps to the previous keyframe through the state object. This
                            // composable holds no keyframe data of its own.
                            IconButton(onClick = { s.jumpToPreviousKeyframe() }, modifier = Modifier.size(24.dp)) {
                                // Symmetric Hollow Diamond with Left Caret (<)
                                Icon(
                                    imageVector = ImageVector.Builder("diamond_left", 24.dp, 24.dp, 24f, 24f).apply {
                                        // The diamond outline sits on a 24x24 viewport with
                                        // corners at (12,4), (20,12), (12,20) and (4,12). The
                                        // transparent fill leaves the inside hollow, so the caret
                                        // stays visible.
                                        path(fill = SolidColor(Color.Transparent), stroke = SolidColor(Color.White), strokeLineWidth = 2.5f) {
                                            // close() joins the last corner back to the top one,
                                            // so the outline has no gap at (12,4).
                                            moveTo(12f, 4f); lineTo(20f, 12f); lineTo(12f, 20f); lineTo(4f, 12f); close()
                                        }
                                        // The caret is an open polyline with fill = null, so only
                                        // its thicker 3.5 stroke is drawn. It spans x 8 to 11,
                                        // which is the mirror about x = 12 of the right caret's 13
                                        // to 16.
                                        path(fill = null, stroke = SolidColor(Color.White), strokeLineWidth = 3.5f, pathBuilder = {
                                            moveTo(11f, 8f); lineTo(8f, 12f); lineTo(11f, 16f)
                                        })
                                    }.build(),
                                    contentDescription = "Previous Keyframe",
                                    tint = Color.Unspecified,
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                            // A clickable circle is used here instead of IconButton, so the 22dp
                            // accent disc is the whole touch target. Each tap inverts the playing
                            // flag.
                            Box(
                                modifier = Modifier.size(22.dp).background(AppSettings.accentColor, CircleShape).clickable { s.isPlayingState.value = !s.isPlayingState.value },
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon and its spoken description both follow the playing
                                // flag. While playing they show Pause, because that is what the
                                // next tap does.
                                Icon(if (s.isPlayingState.value) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (s.isPlayingState.value) "Pause" else "Play", modifier = Modifier.size(14.dp), tint = Color.White)
                            }
                            // Mirrors the previous-keyframe button. Only the method called and the
                            // caret direction differ.
                            IconButton(onClick = { s.jumpToNextKeyframe() }, modifier = Modifier.size(24.dp)) {
                                // Symmetric Hollow Diamond with Right Caret (>)
                                Icon(
                                    imageVector = ImageVector.Builder("diamond_right", 24.dp, 24.dp, 24f, 24f).apply {
                                        // Uses the same diamond geometry as the left button, so
                                        // the two icons match in size and position.
                                        path(fill = SolidColor(Color.Transparent), stroke = SolidColor(Color.White), strokeLineWidth = 2.5f) {
                                            // Same closed outline as the previous-keyframe icon.
                                            moveTo(12f, 4f); lineTo(20f, 12f); lineTo(12f, 20f); lineTo(4f, 12f); close()
                                        }
                                        // Right-pointing caret from x 13 to 16, centred vertically
                                        // on y = 12 like the left one.
                                        path(fill = null, stroke = SolidColor(Color.White), strokeLineWidth = 3.5f, pathBuilder = {
                                            moveTo(13f, 8f); lineTo(16f, 12f); lineTo(13f, 16f)
                                        })
                                    }.build(),
                                    contentDescription = "Next Keyframe",
                                    tint = Color.Unspecified,
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                        }

                        // Bottom Right Controls (Lock + Zoom Out + Zoom In)
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 12.dp, bottom = 12.dp)
                                .background(Color.Black.copy(alpha = 0.6f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                .border(0.5.dp, Color.Gray.copy(alpha = 0.3f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Toggles the playhead lock. This row only flips the flag. Whatever
                            // honours the lock reads it from the state object.
                            IconButton(
                                onClick = { s.isPlayheadLockedState.value = !s.isPlayheadLockedState.value },
                                modifier = Modifier.size(28.dp)
                            ) {
                                // The icon has no content description. Locked shows a closed
                                // padlock tinted yellow, unlocked shows an open padlock in white.
                                Icon(
                                    imageVector = if (s.isPlayheadLockedState.value) Icons.Default.Lock else Icons.Default.LockOpen,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = if (s.isPlayheadLockedState.value) Color(0xFFFFD600) else Color.White
                                )
                            }
                            
                            // Vertical Separator
                            Box(Modifier.width(1.dp).height(14.dp).background(Color.Gray.copy(alpha = 0.3f)))
                            
                            // Each tap scales the zoom by 0.8 and never goes below minZoom. For
                            // example, 100dp becomes 80dp. With minZoom at 50dp, 60dp would become
                            // 48dp and is raised to 50dp.
                            IconButton(
                                onClick = { s.zoomLevelDpState.value = (s.zoomLevelDpState.value * 0.8f).coerceAtLeast(minZoom) },
                                modifier = Modifier.size(28.dp)
                            ) {
                                // Uses the default icon tint, unlike the white tints set elsewhere
                                // in these rows.
                                Icon(Icons.Default.ZoomOut, contentDescription = null, modifier = Modifier.size(16.dp))
                            }
                            
                            // Vertical Separator
                            Box(Modifier.width(1.dp).height(14.dp).background(Color.Gray.copy(alpha = 0.3f)))
                            
                            // Each tap scales the zoom by 1.2 and caps it at maxZoom. Because the
                            // two factors are not inverses, zooming out then in from 100dp gives
                            // 100 × 0.8 × 1.2 = 96dp, not 100dp.
                            IconButton(
                                onClick = { s.zoomLevelDpState.value = (s.zoomLevelDpState.value * 1.2f).coerceAtMost(maxZoom) },
                                modifier = Modifier.size(28.dp)
                            ) {
                                // Same sizing as the zoom-out icon, so the two buttons line up.
                                Icon(Icons.Default.ZoomIn, contentDescription = null, modifier = Modifier.size(16.dp))
                            }
                        }

                        // Left Control Panel (Action Bar: Split, Effects, Multi-select)
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(start = 12.dp, bottom = 12.dp)
                                .background(Color.Black.copy(alpha = 0.6f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                .border(0.5.dp, Color.Gray.copy(alpha = 0.3f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Split Clip Action
                            IconButton(
                                onClick = {
                                    val selectedId = s.selectedLayerId
                                    if (selectedId != null) {
                                        // The lookup goes through findNestedComposition with the
                                        // layer tree, not just a scan of the top level. A null
                                        // result leaves the tap with no effect.
                                        val layer = findNestedComposition(s.layers, selectedId)
                                        // If the selected id finds no layer, nothing is saved to
                                        // history and nothing changes.
                                        if (layer != null) {
                                            // Example: a layer starting at 1000 ms with a 3000 ms
                                            // duration and the playhead at 2500 ms gives
                                            // relativeTime 1500. A playhead before the layer's
                                            // start gives a negative value, which the next check
                                            // rejects.
                                            val relativeTime = s.currentTimeMs - layer.startTimeMs
                                            // Split only if not too close to edges
                                            if (relativeTime > 100 && relativeTime < layer.durationMs - 100) {
                                                // The history entry is recorded before the layer
                                                // list or selection is touched. It therefore
                                                // captures the unsplit state, and a split that fails
                                                // the checks above adds no entry.
                                                s.saveToHistory()
                                                // The first half keeps the original id, start,
                                                // media offset and incoming transition; its duration
                                                // shrinks to relativeTime and the outgoing
                                                // transition goes to the second half.
                                                val firstPart = layer.copy(
                                                    durationMs = relativeTime
                                                ).withoutOutgoingTransition()
                                                // Continuing the example, the second part starts at
                                                // 2500 ms, lasts 3000 − 1500 = 1500 ms, and its
                                                // media offset grows by 1500 ms. Playback of the
                                                // underlying media therefore continues where the
                                                // first part stops. Its id is the original id plus
                                                // the current wall-clock millisecond.
                                                val secondPart = layer.copy(
                                                    id = "${layer.id}_split_${System.currentTimeMillis()}",
                                                    startTimeMs = s.currentTimeMs,
                                                    durationMs = layer.durationMs - relativeTime,
                                                    mediaStartOffsetMs = layer.mediaStartOffsetMs + relativeTime
                                                ).withoutIncomingTransition()
                                                // The selected id is handed to replaceLayerInTree
                                                // with both halves, the second part first, so the
                                                // replacement is found the same way as the nested
                                                // lookup above.
                                                val newList = replaceLayerInTree(s.layers, selectedId, listOf(secondPart, firstPart))
                                                // The list is cleared and refilled in place rather
                                                // than reassigned. Anything holding this same list
                                                // object sees the new contents.
                                                s.layers.clear()
                                                // After this line the list holds exactly what
                                                // replaceLayerInTree returned.
                                                s.layers.addAll(newList)
                                                // Any earlier multi-selection is dropped. Ids that
                                                // no longer exist would otherwise remain in it.
                                                s.selectedLayerIds.clear()
                                                // Only the new second part is selected, not the
                                                // trimmed first part that keeps the original id.
                                                s.selectedLayerIds.add(secondPart.id)
                                                // The single selected id is set to the same value as
                                                // the set, so the two stay in agreement after the
                                                // split.
                                                s.selectedLayerId = secondPart.id
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.size(28.dp)
                            ) {
                                // Custom vector: vertical cut line with arrows to each side
                                Icon(
                                    imageVector = ImageVector.Builder(
                                        name = "splitIcon",
                                        defaultWidth = 24.dp,
                                        defaultHeight = 24.dp,
                                        viewportWidth = 24f,
                                        viewportHeight = 24f
                                    ).apply {
                                        // The stroke-only path draws a 14-unit vertical line from
                                        // y 5 to 19 and two bent strokes from the centre (12,12)
                                        // out to x 5 and x 19.
                                        path(
                                            fill = null,
                                            stroke = SolidColor(Color.White),
                                            strokeLineWidth = 2f,
                                            pathBuilder = {
                                                moveTo(12f, 5f); lineTo(12f, 19f) // Vertical main
                                                moveTo(12f, 12f); lineTo(5f, 12f); lineTo(8f, 9f) // Left arrow
                                                moveTo(12f, 12f); lineTo(19f, 12f); lineTo(16f, 9f) // Right arrow
                                            }
                                        )
                                    }.build(),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.Unspecified
                                )
                            }

                            // Vertical Separator
                            Box(Modifier.width(1.dp).height(14.dp).background(Color.Gray.copy(alpha = 0.3f)))

                            // Effect Controls (fx) Toggle
                            IconButton(
                                onClick = {
                                    s.showEffectControlsPanelState.value = !s.showEffectControlsPanelState.value
                                    if (s.showEffectControlsPanelState.value) {
                                        // Opening the effect-controls panel closes the transform
                                        // panel. Closing fx leaves the other panels as they are.
                                        s.showTransformPanelState.value = false
                                        // The effects library is closed on the same condition, so
                                        // it never shows alongside a freshly opened
                                        // effect-controls panel.
                                        s.showEffectsLibraryState.value = false
                                        // The speed panel is closed on the same condition. These
                                        // three panels are the only ones this button resets.
                                        s.showSpeedPanelState.value = false
                                    }
                                },
                                modifier = Modifier.size(28.dp)
                            ) {
                                // The 20dp box is filled with the accent colour only while the
                                // effect-controls panel is open. Otherwise it is transparent, so
                                // it works as the button's on/off indicator.
                                Box(
                                    modifier = Modifier.size(20.dp).background(
                                        color = if (s.showEffectControlsPanelState.value) AppSettings.accentColor else Color.Transparent,
                                        shape = RoundedCornerShape(4.dp)
                                    ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The label switches to black on the accent fill and to white
                                    // on the dark bar, so it stays readable in both states.
                                    Text(
                                        "fx",
                                        color = if (s.showEffectControlsPanelState.value) Color.Black else Color.White,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }

                            // An 8dp gap sits here instead of the one-pixel separator used between
                            // the other buttons.
                            Spacer(modifier = Modifier.width(8.dp))

                            // Multi-select Layer Icon
                            IconButton(
                                onClick = {
                                    s.isMultiSelectModeState.value = !s.isMultiSelectModeState.value
                                    if (!s.isMultiSelectModeState.value) {
                                        // The last id in the selection is kept when multi-select
                                        // is switched off. For example, a selection of [a, b, c]
                                        // becomes [c] and the single selected id becomes c.
                                        val last = s.selectedLayerIds.lastOrNull()
                                        // The collection is cleared before the kept id is added
                                        // back, so exactly one id or none remains.
                                        s.selectedLayerIds.clear()
                                        // If the selection was already empty, it stays empty and
                                        // the single selected id is left unchanged.
                                        last?.let { 
                                            // The kept id is added back to the now-empty
                                            // collection.
                                            s.selectedLayerIds.add(it)
                                            // The single selected id is set to the same id, so
                                            // both selection fields agree.
                                            s.selectedLayerId = it
                                        }
                                    }
                                },
                                modifier = Modifier.size(28.dp)
                            ) {
                                // The box shows a cyan fill while multi-select is on and is
                                // transparent while it is off.
                                Box(
                                    modifier = Modifier.size(20.dp).background(
                                        color = if (s.isMultiSelectModeState.value) Color(0xFF00E5FF) else Color.Transparent,
                                        shape = RoundedCornerShape(4.dp)
                                    ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The icon tint flips between black and white with the fill
                                    // behind it, matching the fx toggle's label.
                                    Icon(
                                        imageVector = Icons.Default.DoneAll, 
                                        contentDescription = "Multi-select",
                                        modifier = Modifier.size(14.dp),
                                        tint = if (s.isMultiSelectModeState.value) Color.Black else Color.White
                                    )
                                }
                            }
                        }
}
