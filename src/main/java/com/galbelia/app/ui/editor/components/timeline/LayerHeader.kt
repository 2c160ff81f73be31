/*
 * Draws one header row of a timeline layer: a full-width strip that reports taps through onClick,
 * holding four fixed-width toggle cells for solo, visibility, audio and lock. It keeps no state of
 * its own. Every icon and colour is read from the TimelineLayer flags on each recomposition, and
 * each cell only calls its callback. The caller must flip the flag and pass in an updated layer
 * before the row changes. The inner clickable cells take their own taps, so pressing a toggle does
 * not also fire the row's onClick.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The height parameter sets the row height, 36dp by default. The caller's modifier is applied
 * first, so its size or offset settings wrap the fixed border, background and click handling added
 * below.
 */
@Composable
fun LayerHeader(
    layer: TimelineLayer,
    isSelected: Boolean,
    isActive: Boolean = false, // 현재 활성 트랙 여부
    onClick: () -> Unit,
    onToggleVisible: () -> Unit,
    onToggleAudio: () -> Unit,
    onToggleSolo: () -> Unit,
    onToggleLock: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 36.dp
) {
    // The clickable modifier comes before the padding, so the 4dp horizontal inset stays inside
    // the tap area. The selected background is also applied before the padding, so it fills the
    // whole row, not just the padded content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .border(0.5.dp, Color(0xFF2A2A2A))
            .background(
                if (isSelected) Color(0xFF2A2A2A) else Color.Transparent
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The Row does not fill the width, so it wraps its four 24dp cells. That gives 96dp of
        // icons, plus 4dp on each side here and 4dp more from the outer padding, 112dp in all,
        // pinned to the left by CenterStart.
        Row(
            modifier = Modifier
                .padding(start = 4.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Solo Dot
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .clickable(onClick = onToggleSolo),
                contentAlignment = Alignment.Center
            ) {
                // An 8dp box with a 4dp corner radius renders as a circle. When solo is off, the
                // fill is transparent and only the 1.2dp grey ring shows; when solo is on, the
                // fill and ring share the same cyan.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = if (layer.isSolo) Color(0xFF00E5FF) else Color.Transparent,
                            shape = RoundedCornerShape(4.dp)
                        )
                        .border(
                            width = 1.2.dp,
                            color = if (layer.isSolo) Color(0xFF00E5FF) else Color.Gray,
                            shape = RoundedCornerShape(4.dp)
                        )
                )
            }

            // Visibility
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .clickable(onClick = onToggleVisible),
                contentAlignment = Alignment.Center
            ) {
                // The hidden state is the one drawn in pink. A visible layer gets a plain grey
                // eye.
                Icon(
                    imageVector = if (layer.isVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (layer.isVisible) Color.Gray else Color(0xFFFF4081)
                )
            }

            // Audio
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .clickable(onClick = onToggleAudio),
                contentAlignment = Alignment.Center
            ) {
                // This follows the same rule as visibility: enabled audio is grey, and muted audio
                // switches to VolumeOff in pink.
                Icon(
                    imageVector = if (layer.isAudioEnabled) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (layer.isAudioEnabled) Color.Gray else Color(0xFFFF4081)
                )
            }

            // Lock
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .clickable(onClick = onToggleLock),
                contentAlignment = Alignment.Center
            ) {
                // The colour logic is the reverse of the two cells above. Here the true state,
                // locked, is highlighted in yellow, while unlocked stays grey.
                Icon(
                    imageVector = if (layer.isLocked) Icons.Default.Lock else Icons.Default.LockOpen,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (layer.isLocked) Color(0xFFFFD600) else Color.Gray
                )
            }
        }
    }
}
