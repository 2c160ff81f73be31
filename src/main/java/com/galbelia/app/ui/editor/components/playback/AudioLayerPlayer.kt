/*
 * Plays one audio layer of an editor timeline through its own ExoPlayer and keeps it in step with
 * the shared timeline clock. The player is built once per layerId and uri, and released when
 * either changes or the composable leaves. Separate effects set the volume, start or pause
 * playback when the playhead enters or leaves the layer's window, and seek while scrubbing or
 * drifting.
 */
package com.galbelia.app.ui.editor.components.playback

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.net.URLDecoder
import kotlin.math.abs

@Composable
fun AudioLayerPlayer(
    layerId: String,
    uri: String,
    currentTimeMs: Long,
    startTimeMs: Long,
    durationMs: Long,
    mediaStartOffsetMs: Long,
    volume: Float = 1f,
    isAudioEnabled: Boolean = true,
    isPlaying: Boolean
) {
    val context = LocalContext.current
    
    val player = remember(layerId, uri) {
        // If URLDecoder throws, for example on a malformed percent escape, the raw string is used
        // instead.
        val decodedUri = try {
            URLDecoder.decode(uri, "UTF-8")
        } catch (e: Exception) {
            uri
        }
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse(decodedUri)))
            prepare()
        }
    }
    
    // The window is half-open: with start 1000 and duration 500, the layer sounds from 1000
    // through 1499 ms but not at 1500.
    val isInTimeRange = isAudioEnabled && currentTimeMs >= startTimeMs && currentTimeMs < (startTimeMs + durationMs)
    val shouldPlay = isPlaying && isInTimeRange
    
    LaunchedEffect(volume, isAudioEnabled) {
        player.volume = if (isAudioEnabled) volume.coerceIn(0f, 1f) else 0f
    }
    
    LaunchedEffect(shouldPlay) {
        if (shouldPlay) {
            // The media position is the time into the layer plus the trim offset: current 1800,
            // start 1000 and offset 200 seek to 1000.
            val targetPos = (currentTimeMs - startTimeMs).coerceAtLeast(0L) + mediaStartOffsetMs
            player.seekTo(targetPos)
            player.playWhenReady = true
            player.play()
        } else {
            player.playWhenReady = false
            player.pause()
        }
    }
    
    // While paused, follow the timeline; while playing, resync only on drift above 500 ms
    LaunchedEffect(currentTimeMs, shouldPlay) {
        val targetPos = (currentTimeMs - startTimeMs).coerceAtLeast(0L) + mediaStartOffsetMs
        // If playback is on but the playhead is outside the window, neither branch seeks.
        if (!isPlaying) {
            if (isInTimeRange) player.seekTo(targetPos)
        } else if (shouldPlay) {
            val diff = abs(player.currentPosition - targetPos)
            if (diff > 500L) {
                player.seekTo(targetPos)
            }
        }
    }
    
    // This is keyed like remember, so each replaced player is released.
    DisposableEffect(layerId, uri) {
        onDispose {
            player.stop()
            player.release()
        }
    }
}
