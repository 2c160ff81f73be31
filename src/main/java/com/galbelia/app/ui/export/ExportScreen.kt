/*
 * Builds a full-screen export settings form, starts the export in ExportService through an intent,
 * and shows progress in a dialog. The chosen format, resolution, frame rate, quality preset and
 * bitrate are remembered state inside ExportScreen. Pressing Export turns the format label into a
 * file extension, codec MIME type and mode string, builds an output path in a public media folder,
 * and sends all of it as intent extras along with project data read from ExportDataHolder.
 * Progress comes back by two routes, a static listener on ExportService and a broadcast, and both
 * feed one handler that posts to the main thread and updates the dialog state. The listener and
 * the receiver are installed when the screen enters composition and removed when it leaves.
 */
package com.galbelia.app.ui.export

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.galbelia.app.data.AppSettings
import com.galbelia.app.export.ExportDataHolder
import com.galbelia.app.service.ExportService
import com.galbelia.app.ui.editor.components.adjusters.GalbeLiaFloatSlider
import com.galbelia.app.ui.editor.components.dialogs.ExportProgressDialog
import java.io.File

/**
 * Draws the export form and calls onBack to leave the screen. While the progress dialog is
 * showing, the top-bar arrow does nothing and the system back gesture closes the dialog instead of
 * leaving.
 */
@Composable
fun ExportScreen(onBack: () -> Unit) {
    // This context registers the receiver, starts ExportService and opens the finished file. It is
    // also the key of the DisposableEffect below, so a new context unregisters the old receiver
    // and registers a fresh one.
    val context = LocalContext.current

    // Several later choices are made by exact string comparison with this label: isAudioOnly, the
    // extension, the codec MIME type, the export mode and the target folder. Renaming a label in
    // the dropdown list therefore needs the same text changed in each of those comparisons.
    var exportFormat by remember { mutableStateOf("MP4 (H.264 Video + Audio)") }
    var formatMenuExpanded by remember { mutableStateOf(false) }
    // Resolution and frame rate are sent to the service as they are. With an audio-only format
    // their pickers are hidden, but the last chosen values still go into the intent, and so does
    // the bitrate.
    var exportResolution by remember { mutableStateOf("1080p") }
    var exportFps by remember { mutableIntStateOf(30) }
    var exportQuality by remember { mutableStateOf("High") }
    // Held in Mbps as a float for the slider. The Export click multiplies it by 1_000_000 and
    // truncates to Int, so 10f is sent as 10000000 and 2.5f as 2500000.
    var customBitrate by remember { mutableFloatStateOf(10f) } // Mbps

    // Controls whether the dialog is drawn, whether the Export button is enabled and what back
    // does. Any report with status RUNNING sets it to true again, even after the user has closed
    // the dialog.
    var showProgressDialog by remember { mutableStateOf(false) }

    // These four values mirror the last progress report. Each report overwrites all of them
    // together, including setting the path back to null when the report carries none.
    var exportProgress by remember { mutableIntStateOf(0) }
    var exportStatus by remember { mutableStateOf("IDLE") }
    // Right after Export is pressed this holds the planned output path. Once reports arrive it
    // holds the error text from the service, or an empty string when a report has none.
    var exportMessage by remember { mutableStateOf("") }
    var outputFinalPath by remember { mutableStateOf<String?>(null) }

    // Broadcast Receiver setup for local progress updates
    DisposableEffect(context) {
        // Every update passes through here, whichever route it came by. Posting to the main looper
        // writes the Compose state on the UI thread even when the report arrives on another
        // thread.
        val progressHandler = { p: Int, s: String, m: String, path: String? ->
            Handler(Looper.getMainLooper()).post {
                exportStatus = s
                exportProgress = p
                exportMessage = m
                outputFinalPath = path
                if (s == "RUNNING") showProgressDialog = true
            }
        }
        // The listener's arguments come in a different order from the handler's, with the path
        // before the error, so they are reordered here. A null error becomes an empty message.
        ExportService.progressListener = { p, s, path, error ->
            progressHandler(p, s, error ?: "", path)
        }
        // Saved so that onDispose clears the static listener only while it is still this screen's
        // own one. The check uses reference equality, so a listener installed later by another
        // screen instance is left in place.
        val ownListener = ExportService.progressListener
        // Broadcast route. If the intent or an extra is missing, progress falls back to 0, status
        // to UNKNOWN and the message to an empty string, while a missing path stays null.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: android.content.Context?, intent: Intent?) {
                val p = intent?.getIntExtra("progress", 0) ?: 0
                val s = intent?.getStringExtra("status") ?: "UNKNOWN"
                val m = intent?.getStringExtra(ExportService.EXTRA_ERROR) ?: ""
                val path = intent?.getStringExtra(ExportService.EXTRA_OUTPUT_PATH)
                progressHandler(p, s, m, path)
            }
        }
        // The action string must match the one the broadcasts are sent with, or no update arrives
        // by this route.
        val filter = IntentFilter("com.galbelia.app.EXPORT_PROGRESS")
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach it. Older versions use the two-argument call, which has no such
        // flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // Runs when the screen leaves composition or the context key changes. The receiver is
        // unregistered with the same context it was registered with.
        onDispose {
            context.unregisterReceiver(receiver)
            if (ExportService.progressListener === ownListener) ExportService.progressListener = null
        }
    }

    // Back closes the progress dialog first, otherwise leaves the screen
    BackHandler {
        if (showProgressDialog) {
            showProgressDialog = false
        } else {
            onBack()
        }
    }

    // The outer Box holds the form column first and then, when shown, the progress dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF14141A)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // 1. Top Bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E1E26))
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Unlike the system back, which closes the dialog first, this arrow is ignored
                // while the dialog is showing.
                IconButton(
                    onClick = { if (!showProgressDialog) onBack() },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp)
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "Export Project",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(color = Color(0xFF2E2E38))

            // 2. Scrolling Settings Body
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                // Width is capped at 600dp and centred by the parent Box. Only this column
                // scrolls, so the top bar and the Export button stay in place.
                Column(
                    modifier = Modifier
                        .widthIn(max = 600.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Worked out again on every recomposition from the label. When true, the
                    // resolution, frame-rate and bitrate sections are left out.
                    val isAudioOnly = exportFormat == "M4A (Audio Only - AAC)" || exportFormat == "WAV (Audio Only - Lossless WAV)"

                    // Section 1: Container Format & Video Codec
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Format & Codec",
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        // The field row and the DropdownMenu share this Box, so the menu opens
                        // anchored to the field.
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFF1E1E26), RoundedCornerShape(6.dp))
                                    .border(0.5.dp, Color(0xFF2E2E38), RoundedCornerShape(6.dp))
                                    .clickable { formatMenuExpanded = true }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = exportFormat, color = Color.White, fontSize = 13.sp)
                                Icon(
                                    imageVector = Icons.Default.ArrowDropDown,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.Gray
                                )
                            }

                            // Picking an item sets the format and closes the menu. Dismissing the
                            // menu, for example by tapping outside it, only closes it.
                            DropdownMenu(
                                expanded = formatMenuExpanded,
                                onDismissRequest = { formatMenuExpanded = false },
                                modifier = Modifier
                                    .background(Color(0xFF1E1E26))
                                    .width(368.dp)
                            ) {
                                // These labels must match the strings compared in isAudioOnly and
                                // in the Export click. Any label not matched there falls through
                                // to the .mp4, video/avc and video_audio defaults.
                                listOf(
                                    "MP4 (H.264 Video + Audio)",
                                    "MP4 (H.265 Video + Audio)",
                                    "MP4 (Video Only - H.264)",
                                    "MP4 (Video Only - H.265)",
                                    "M4A (Audio Only - AAC)",
                                    "WAV (Audio Only - Lossless WAV)"
                                ).forEach { format ->
                                    DropdownMenuItem(
                                        text = { Text(text = format, color = Color.White, fontSize = 13.sp) },
                                        onClick = {
                                            exportFormat = format
                                            formatMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }

                    if (!isAudioOnly) {
                        // Section 2: Resolution Grid
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Resolution",
                                color = Color.Gray,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // "Original" is sent as a plain string like the other choices; the
                                // screen does not interpret any resolution value itself.
                                listOf("720p", "1080p", "4K", "Original").forEach { res ->
                                    val selected = exportResolution == res
                                    // Each chip takes an equal weight share of the row. The
                                    // selected chip is filled with the accent colour and its
                                    // border turns transparent.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(40.dp)
                                            .background(
                                                if (selected) AppSettings.accentColor else Color(0xFF1E1E26),
                                                RoundedCornerShape(6.dp)
                                            )
                                            .border(0.5.dp, if (selected) Color.Transparent else Color(0xFF2E2E38), RoundedCornerShape(6.dp))
                                            .clickable { exportResolution = res }
                                            .padding(horizontal = 8.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = res,
                                            color = if (selected) Color.White else Color.Gray,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }

                        // Section 3: Frame Rate / FPS Grid
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Frame Rate (FPS)",
                                color = Color.Gray,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Only three fixed rates are offered, and the chosen one is sent
                                // as an Int extra.
                                listOf(24, 30, 60).forEach { fps ->
                                    val selected = exportFps == fps
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(40.dp)
                                            .background(
                                                if (selected) AppSettings.accentColor else Color(0xFF1E1E26),
                                                RoundedCornerShape(6.dp)
                                            )
                                            .border(0.5.dp, if (selected) Color.Transparent else Color(0xFF2E2E38), RoundedCornerShape(6.dp))
                                            .clickable { exportFps = fps }
                                            .padding(horizontal = 8.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "${fps}fps",
                                            color = if (selected) Color.White else Color.Gray,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }

                        // Section 4: Custom Bitrate Mbps Slider
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Custom Bitrate Optimization",
                                    color = Color.Gray,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The label truncates with toInt, so a slider value of 9.9 is
                                // shown as 9 Mbps, while the intent gets 9900000 or close to it
                                // after float rounding.
                                Text(
                                    text = "${customBitrate.toInt()} Mbps",
                                    color = AppSettings.accentColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            // The slider range is 1 to 50 Mbps, so the bitrate extra always lies
                            // between 1000000 and 50000000.
                            GalbeLiaFloatSlider(
                                value = customBitrate,
                                onValueChange = { customBitrate = it },
                                valueRange = 1f..50f
                            )
                        }
                    }

                    // Section 5: Export Rendering Profile / Quality preset
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Rendering Engine Preset",
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The chosen preset is sent as its label under the quality extra, and
                            // it is shown for every format, audio-only included.
                            listOf("Fast", "High", "Maximum").forEach { q ->
                                val selected = exportQuality == q
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(40.dp)
                                        .background(
                                            if (selected) AppSettings.accentColor else Color(0xFF1E1E26),
                                            RoundedCornerShape(6.dp)
                                        )
                                        .border(0.5.dp, if (selected) Color.Transparent else Color(0xFF2E2E38), RoundedCornerShape(6.dp))
                                        .clickable { exportQuality = q }
                                        .padding(horizontal = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = q,
                                        color = if (selected) Color.White else Color.Gray,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF2E2E38))

            // 3. Render Trigger Button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E1E26))
                    .navigationBarsPadding()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The click works out every output setting and starts the service in one go. It
                // then sets the local state at once, so the dialog opens at 0 with the planned
                // path as its message before any report arrives. The button stays disabled while
                // the dialog shows, so this screen cannot start a second export until the dialog
                // is closed.
                Button(
                    onClick = {
                        val ext = when (exportFormat) {
                            "M4A (Audio Only - AAC)" -> ".m4a"
                            "WAV (Audio Only - Lossless WAV)" -> ".wav"
                            else -> ".mp4"
                        }

                        val mime = when (exportFormat) {
                            "MP4 (H.264 Video + Audio)" -> "video/avc"
                            "MP4 (H.265 Video + Audio)" -> MediaFormat.MIMETYPE_VIDEO_HEVC
                            "MP4 (Video Only - H.264)" -> "video/avc"
                            "MP4 (Video Only - H.265)" -> MediaFormat.MIMETYPE_VIDEO_HEVC
                            "WAV (Audio Only - Lossless WAV)" -> "audio/wav"
                            "M4A (Audio Only - AAC)" -> MediaFormat.MIMETYPE_AUDIO_AAC
                            else -> "video/avc"
                        }

                        val eMode = when (exportFormat) {
                            "MP4 (H.264 Video + Audio)" -> "video_audio"
                            "MP4 (H.265 Video + Audio)" -> "video_audio"
                            "MP4 (Video Only - H.264)" -> "video_only"
                            "MP4 (Video Only - H.265)" -> "video_only"
                            "WAV (Audio Only - Lossless WAV)" -> "audio_only"
                            "M4A (Audio Only - AAC)" -> "audio_only"
                            else -> "video_audio"
                        }

                        val downloadDir = if (exportFormat == "M4A (Audio Only - AAC)" || exportFormat == "WAV (Audio Only - Lossless WAV)") {
                            // Audio-only formats go to the public Music folder and everything else
                            // to Movies. The same two labels decide this as decide isAudioOnly.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                        } else {
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        }

                        if (!downloadDir.exists()) {
                            // Creates the folder and any missing parents before the file path
                            // inside it is built.
                            downloadDir.mkdirs()
                        }
                        val fileName = "galbelia_export_${System.currentTimeMillis()}$ext"
                        val outputFile = File(downloadDir, fileName).absolutePath

                        val intent = Intent(context, ExportService::class.java).apply {
                            // Project data is read from ExportDataHolder at the moment of the
                            // click, so whatever it holds then is what gets exported. The rest of
                            // the settings come from this screen's state.
                            putExtra("layers", ExportDataHolder.layersJson)
                            putExtra("effectParams", ExportDataHolder.effectParamsJson)
                            putExtra("disabledEffects", ExportDataHolder.disabledEffectsJson)
                            putExtra("resolution", exportResolution)
                            putExtra("fps", exportFps)
                            putExtra("quality", exportQuality)
                            // The file name joins galbelia_export_, the current time in
                            // milliseconds and the extension, giving for example
                            // galbelia_export_<millis>.m4a in Music.
                            putExtra("outputPath", outputFile)
                            putExtra("projectDurationMs", ExportDataHolder.projectDurationMs)
                            // Worked example of the label mapping: "MP4 (Video Only - H.265)"
                            // gives .mp4, MIMETYPE_VIDEO_HEVC and video_only, while "WAV (Audio
                            // Only - Lossless WAV)" gives .wav, audio/wav and audio_only.
                            putExtra("videoCodec", mime)
                            putExtra("exportMode", eMode)
                            // Converted from Mbps to bits per second, so 10 Mbps is sent as
                            // 10000000.
                            putExtra("customBitrate", (customBitrate * 1_000_000).toInt())
                            putExtra("compWidth", ExportDataHolder.compWidth)
                            putExtra("compHeight", ExportDataHolder.compHeight)
                            putExtra("compBgColor", ExportDataHolder.compBgColor)
                        }
                        context.startService(intent)
                        showProgressDialog = true
                        exportStatus = "RUNNING"
                        exportProgress = 0
                        exportMessage = outputFile
                        outputFinalPath = null
                    },
                    modifier = Modifier
                        .widthIn(max = 600.dp)
                        .fillMaxWidth()
                        .height(46.dp),
                    enabled = !showProgressDialog,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppSettings.accentColor
                    )
                ) {
                    Text(text = "Export", fontWeight = FontWeight.Bold)
                }
            }
        }

        // 4. Rendering Progress Dialog
        if (showProgressDialog) {
            // onClose only hides the dialog; nothing here stops the service, and reports keep
            // updating the state.
            ExportProgressDialog(
                exportProgress = exportProgress,
                exportStatus = exportStatus,
                exportMessage = exportMessage,
                outputFinalPath = outputFinalPath,
                onClose = { showProgressDialog = false },
                onOpenVideo = { mp4Path ->
                    try {
                        val videoUri: Uri = if (mp4Path.startsWith("content://")) {
                            Uri.parse(mp4Path)
                        } else {
                            FileProvider.getUriForFile(
                                context,
                                context.packageName + ".fileprovider",
                                File(mp4Path)
                            )
                        }
                        val isAudio = mp4Path.endsWith(".wav") || mp4Path.endsWith(".m4a")
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(videoUri, if (isAudio) "audio/*" else "video/*")
                            // The read grant lets the receiving app open the FileProvider URI.
                            // NEW_TASK lets the intent start from a context that is not an
                            // Activity.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // Any failure, such as no installed app handling the view intent, is only
                        // logged, and the dialog stays open.
                        Log.e("After Motion", "Failed to launch video player intent: ${e.message}")
                    }
                }
            )
        }
    }
}
