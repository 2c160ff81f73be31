/*
 * Plays the audio of one source file in step with a timeline position, sounding only while an
 * audio-enabled clip covers the current time. One ExoPlayer is built per source and released when
 * the source changes or the composable leaves. Separate effects set speed and volume, resync
 * position when the clip or play state changes, start or pause playback, and seek while paused.
 * Each maps timeline time to media time as elapsed time in the clip times speed plus the clip's
 * media start offset.
 */
package com.galbelia.app.ui.editor.components.playback

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.io.File
import java.net.URLDecoder

@Composable
fun UniversalAudioPlayer(
    sourceUri: String,
    clips: List<TimelineLayer>,
    currentTimeMs: Long,
    isPlaying: Boolean
) {
    val context = LocalContext.current

    // Keyed on sourceUri, so a new source builds a fresh player while the DisposableEffect with
    // the same key releases the old one.
    val player = remember(sourceUri) {
        val exoPlayer = ExoPlayer.Builder(context).build()
        // If decoding fails the raw string is used, and any result without one of the four schemes
        // is treated as a local file path.
        val decodedUri = try { URLDecoder.decode(sourceUri, "UTF-8") } catch(e: Exception) { sourceUri }
        val uri = if (decodedUri.startsWith("content://") || decodedUri.startsWith("file://") || decodedUri.startsWith("http://") || decodedUri.startsWith("https://")) {
            Uri.parse(decodedUri)
        } else {
            Uri.fromFile(File(decodedUri))
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(uri))
        exoPlayer.prepare()
        exoPlayer
    }

    val activeClip = remember(currentTimeMs, clips) {
        // The first matching clip wins when clips overlap, and the end is exclusive: a clip at
        // 1000 ms lasting 500 ms does not cover 1500 ms.
        clips.firstOrNull { clip ->
            clip.isAudioEnabled && currentTimeMs >= clip.startTimeMs && currentTimeMs < clip.startTimeMs + clip.durationMs
        }
    }

    val shouldAudioPlayerBePlaying = isPlaying && activeClip != null

    // Update exo speed and volume when clip changes or speed/volume is modified
    LaunchedEffect(activeClip?.volume, activeClip?.speed, activeClip?.isAudioEnabled) {
        // Speeds at or below 0.05 fall back to normal speed.
        val speed = if (activeClip != null && activeClip.speed > 0.05f) activeClip.speed else 1f
        player.playbackParameters = PlaybackParameters(speed)

        // No active clip, or disabled audio, mutes the player rather than pausing it.
        val vol = if (activeClip != null && activeClip.isAudioEnabled) activeClip.volume.coerceIn(0f, 1f) else 0f
        player.volume = vol
    }

    // Resync the playback position when the active clip or play state changes, using speed conversions
    LaunchedEffect(activeClip?.id, isPlaying) {
        if (isPlaying && activeClip != null) {
            val speed = if (activeClip.speed > 0.05f) activeClip.speed else 1f
            val internalElapsedMs = maxOf(0L, currentTimeMs - activeClip.startTimeMs)
            // For example, a clip starting at 1000 ms with speed 2 and offset 300 gives 500 × 2 +
            // 300 = 1300 ms at timeline time 1500.
            val expectedPos = (internalElapsedMs * speed).toLong() + activeClip.mediaStartOffsetMs
            // A running player is only re-seeked once it drifts more than 150 ms, which avoids
            // audible jumps from small lag.
            if (!player.isPlaying || Math.abs(player.currentPosition - expectedPos) > 150) {
                player.seekTo(expectedPos)
                player.playWhenReady = true
                player.play()
            }
        }
    }

    // Handle play/pause
    LaunchedEffect(shouldAudioPlayerBePlaying) {
        if (shouldAudioPlayerBePlaying) {
            activeClip ?: return@LaunchedEffect
            val speed = if (activeClip.speed > 0.05f) activeClip.speed else 1f
            val internalElapsedMs = maxOf(0L, currentTimeMs - activeClip.startTimeMs)
            val expectedPos = (internalElapsedMs * speed).toLong() + activeClip.mediaStartOffsetMs
            player.seekTo(expectedPos)
            player.playWhenReady = true
            player.play()
        } else {
            // Playback also pauses when the timeline plays but no clip covers the current time.
            player.playWhenReady = false
            player.pause()
        }
    }

    // Follow the timeline position while paused
    LaunchedEffect(currentTimeMs, isPlaying) {
        if (!isPlaying) {
            activeClip?.let { clip ->
                val speed = if (clip.speed > 0.05f) clip.speed else 1f
                val internalElapsedMs = maxOf(0L, currentTimeMs - clip.startTimeMs)
                val expectedPos = (internalElapsedMs * speed).toLong() + clip.mediaStartOffsetMs
                // Seeks on every time change while paused, so scrubbing keeps the audio position
                // aligned.
                player.seekTo(expectedPos)
            }
        }
    }

    DisposableEffect(sourceUri) {
        onDispose {
            player.stop()
            player.release()
        }
    }
}
