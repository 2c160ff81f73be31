/*
 * Builds the caption panel: the user picks a model, style, language and words per segment, then
 * CaptionEngine transcribes the selected layer's file in a background coroutine and the result is
 * previewed and handed back. One state value picks which body sits under a shared header.
 * generateCaptions moves it to PROCESSING, and its coroutine sets DONE or ERROR. Redo, Try Again
 * and Cancel set it back to IDLE. Style choices are remembered above the state switch, so they
 * survive every switch. The model-download state is remembered inside the IDLE body, so it lasts
 * only while that body is shown. Apply passes everything in one call and then closes the panel.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.captions.CaptionEngine
import com.galbelia.app.captions.CaptionLanguage
import com.galbelia.app.captions.CaptionSegment
import com.galbelia.app.data.AppSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bottom panel that turns the selected layer's audio into timed captions. It moves through IDLE,
 * PROCESSING, then DONE or ERROR, and treats sourcePath as a file path. Grouping by
 * wordsPerSegment is not done here: the raw segments and the chosen count go to onApplyCaptions
 * together.
 */
@Composable
fun CaptionGeneratorPanel(
    sourcePath: String?,
    layerName: String?,
    onApplyCaptions: (List<CaptionSegment>, CaptionPosition, CaptionTextSize, CaptionTextColor, Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The current context is passed to every CaptionEngine call here. It is also a key of the
    // generateCaptions lambda, so a new context rebuilds that lambda.
    val context = LocalContext.current
    // Jobs launched in this scope belong to the panel's place in the composition. When the panel
    // is removed, Compose cancels them.
    val scope = rememberCoroutineScope()

    // This value decides which of the four bodies is drawn and whether the header shows the count
    // badge. It starts at IDLE every time the panel enters the composition.
    var state by remember { mutableStateOf(CaptionPanelState.IDLE) }
    // Holds the last successful result. Redo and Try Again do not clear it. Only the next
    // successful run replaces it, and a failed run leaves it as it was.
    var captions by remember { mutableStateOf<List<CaptionSegment>>(emptyList()) }
    // Filled either by the null-path check or by the engine's failure. It is read only by the
    // ERROR body.
    var errorMessage by remember { mutableStateOf("") }
    // Keeps the latest transcription job, so both a new Generate and the PROCESSING Cancel button
    // can cancel it.
    var captionJob by remember { mutableStateOf<Job?>(null) }

    // Position, size, color, language and word count are all remembered at this level. Going back
    // to IDLE through Redo or Try Again therefore shows the user's last choices, not the defaults.
    var position by remember { mutableStateOf(CaptionPosition.BOTTOM) }
    var textSize by remember { mutableStateOf(CaptionTextSize.MEDIUM) }
    var textColor by remember { mutableStateOf(CaptionTextColor.WHITE) }
    var language by remember { mutableStateOf(CaptionLanguage.ENGLISH) }
    // The slider sets this to a whole number from 1 to 6. The value 6 is labelled as a full
    // sentence, and the number is passed unchanged to onApplyCaptions.
    var wordsPerSegment by remember { mutableStateOf(4) }

    val infiniteTransition = rememberInfiniteTransition(label = "caption_spin")
    infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing)
        ),
        label = "spinner"
    )

    // Keyed only on sourcePath, scope and context, so a style or language change does not rebuild
    // the lambda. The language is still read when the lambda runs, because the delegated state
    // property returns its current value, so the latest selection is always used.
    val generateCaptions: () -> Unit = remember(sourcePath, scope, context) {
        // The label lets the null check below leave the lambda with return@generate, without
        // starting any job.
        generate@{
            // With no source path, the panel goes straight to ERROR with a fixed message. No
            // coroutine is launched, and captionJob is left as it was.
            val path = sourcePath ?: run {
                errorMessage = "No video layer selected"
                state = CaptionPanelState.ERROR
                return@generate
            }
            // The state is set before the launch, so the spinner body appears on this same click
            // and does not wait for the IO thread to start.
            state = CaptionPanelState.PROCESSING
            // The previous job is cancelled before a new one is stored. Without this, two
            // transcriptions could race, and the slower one could overwrite the newer result.
            captionJob?.cancel()
            // The engine call runs on the IO dispatcher, so decoding and transcription do not
            // block the main thread. The success and failure handlers set Compose state from that
            // thread.
            captionJob = scope.launch(Dispatchers.IO) {
                // The engine returns a Result. onSuccess and onFailure then split it into the DONE
                // and ERROR paths. The language value is read at this moment, not when the lambda
                // was built.
                CaptionEngine.generateCaptions(
                    context = context,
                    sourceFile = File(path),
                    layerStartNs = 0L,
                    language = language,
                    onProgress = { }
                ).onSuccess { segments ->
                    if (!isActive) return@onSuccess
                    // This line is reached only while the job is still active. After Cancel or a
                    // newer Generate, the isActive check above returns first, so a stale result
                    // cannot replace the panel state.
                    captions = segments
                    state = CaptionPanelState.DONE
                }.onFailure { e ->
                    if (!isActive) return@onFailure
                    // An exception with no localized message still gives the user text to read,
                    // because of the fixed fallback.
                    errorMessage = e.localizedMessage ?: "Unknown error"
                    state = CaptionPanelState.ERROR
                }
            }
        }
    }

    // The panel's outer column uses rounded top corners for both the fill and the border. A
    // straight line is also drawn along the top edge behind the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
            .drawBehind {
                // Draws from x = 0 to the full width at y = 0. The stroke is 1 dp turned into
                // pixels for the current density, for example 3 px at a density of 3.
                drawLine(
                    Color(0xFF1E1E26),
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    1.dp.toPx()
                )
            },
        horizontalAlignment = Alignment.Start
    ) {
        // The header row is drawn in every state, so the close button is always reachable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.ClosedCaption,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AppSettings.accentColor
            )
            Spacer(Modifier.width(8.dp))
            // The title's weight of 1 takes all spare width, which pushes the badge and the close
            // button to the right edge.
            Text(
                "Caption Generator",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The badge appears only in DONE. It counts the raw segments from the engine, so 12
            // segments show "12 captions" whatever the words-per-segment setting is.
            if (state == CaptionPanelState.DONE) {
                Box(
                    modifier = Modifier
                        .background(Color(0xFF1A2A1A), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        "${captions.size} captions",
                        color = Color(0xFF4CAF50),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(8.dp))
            }
            // Close only calls onDismiss. It does not cancel captionJob or the download job
            // itself. Those end only if the panel is removed from the composition.
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }

        // This divider separates the header from whichever body follows.
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF1E1E26))

        // The placeholder replaces the IDLE body only when there is no source path. With a null
        // path in any other state, that state's body still shows. For example, ERROR shows "No
        // video layer selected", and Try Again then leads back to this placeholder.
        if (sourcePath == null && state == CaptionPanelState.IDLE) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.VideoFile,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = Color(0xFF444455)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Select a video layer first", color = Color.Gray, fontSize = 12.sp)
                    Text(
                        "Captions are generated from the audio track",
                        color = Color(0xFF555566),
                        fontSize = 10.sp
                    )
                }
            }
        } else {
            // Exactly one body is chosen from the current state. Each body changes state only
            // through its own buttons or through the generate coroutine.
            when (state) {

                CaptionPanelState.IDLE -> {
                    // The IDLE body stacks the model section, the four style rows, the
                    // words-per-segment slider and the Generate button, in that order.
                    Column(modifier = Modifier.padding(16.dp)) {
                        // These values are remembered inside the IDLE branch. Leaving IDLE drops
                        // them, and coming back runs their initial values again. The downloaded
                        // flag is first read from disk during composition, which runs on the main
                        // thread.
                        var isBaseDownloaded by remember { mutableStateOf(CaptionEngine.isBaseModelDownloaded(context)) }
                        // Holds the percentage reported by the engine, from 0 to 100. It drives
                        // both the text and the progress bar.
                        var baseDownloadProgress by remember { mutableIntStateOf(0) }
                        var isDownloading by remember { mutableStateOf(false) }
                        // The engine polls this flag through a lambda during the download. Cancel
                        // sets it, and a new download clears it only after the old job has
                        // finished.
                        var downloadCancelled by remember { mutableStateOf(false) }
                        var downloadError by remember { mutableStateOf<String?>(null) }
                        // Kept so the next download click can wait for the previous job to end
                        // before it resets the shared flags.
                        var downloadJob by remember { mutableStateOf<Job?>(null) }

                        // Re-check the model on disk when the panel is shown
                        LaunchedEffect(Unit) {
                            isBaseDownloaded = CaptionEngine.isBaseModelDownloaded(context)
                        }

                        Text("Model", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))

                        // The branches have a priority order. An active download wins over the
                        // downloaded state, and the download button appears only when neither is
                        // true.
                        if (isDownloading) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The weight of 1 lets the label fill the row, which keeps the
                                    // percentage right-aligned.
                                    Text(
                                        "Downloading base model…",
                                        modifier = Modifier.weight(1f),
                                        color = Color(0xFFAAAAAA),
                                        fontSize = 11.sp
                                    )
                                    Text(
                                        "$baseDownloadProgress%",
                                        color = AppSettings.accentColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                // Turns the whole-number percentage into a 0 to 1 fraction. For
                                // example, 37 becomes 0.37 of the bar's width.
                                LinearProgressIndicator(
                                    progress = { baseDownloadProgress / 100f },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(4.dp)
                                        .clip(RoundedCornerShape(2.dp)),
                                    color = AppSettings.accentColor,
                                    trackColor = Color(0xFF2A2A35)
                                )
                                // Cancel hides the progress UI and sets downloadCancelled, which
                                // stops the running download at its next read. Whatever it
                                // then returns is ignored by the
                                // downloadCancelled checks in its onSuccess and onFailure
                                // handlers.
                                TextButton(
                                    onClick = {
                                        downloadCancelled = true
                                        downloadJob?.cancel()
                                        isDownloading = false
                                        downloadError = null
                                    },
                                    modifier = Modifier.align(Alignment.End)
                                ) { Text("Cancel", color = Color.Gray, fontSize = 10.sp) }
                            }
                        } else if (isBaseDownloaded) {
                            // Shown once the base model is on disk. It offers only a way to delete
                            // it.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .background(Color(0xFF1A2E1A), RoundedCornerShape(6.dp))
                                        .border(0.5.dp, Color(0xFF4CAF50).copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 10.dp, vertical = 5.dp)
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                                    ) {
                                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color(0xFF4CAF50))
                                        Text("base · active", color = Color(0xFF4CAF50), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Spacer(Modifier.weight(1f))
                                // Delete removes the model on the main thread and clears the flag
                                // in the same click, so the download button comes back on the next
                                // frame.
                                TextButton(
                                    onClick = {
                                        CaptionEngine.deleteBaseModel(context)
                                        isBaseDownloaded = false
                                    },
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                                ) { Text("Delete", color = Color.Gray, fontSize = 10.sp) }
                            }
                        } else {
                            // Shown whenever the base model is not marked as downloaded and no
                            // download is running.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .background(Color(0xFF1A1A22), RoundedCornerShape(6.dp))
                                        .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 10.dp, vertical = 5.dp)
                                ) {
                                    Text("tiny · active", color = Color(0xFF888899), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                }
                                Spacer(Modifier.weight(1f))
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(AppSettings.accentColor.copy(alpha = 0.12f))
                                        .border(0.5.dp, AppSettings.accentColor.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                                        .clickable {
                                            // The old job is captured before downloadJob is
                                            // replaced. The new coroutine then cancels and joins
                                            // it, because Cancel hides the progress view right
                                            // away and the download button can be pressed again
                                            // while the old job is still running.
                                            val previous = downloadJob
                                            downloadJob = scope.launch(Dispatchers.IO) {
                                                previous?.cancelAndJoin()
                                                // The flag is cleared only after the join. Clearing
                                                // it earlier would let the old job's success or
                                                // failure handler act as if it belonged to the new
                                                // download.
                                                downloadCancelled = false
                                                isDownloading = true
                                                baseDownloadProgress = 0
                                                downloadError = null
                                                // The cancel check is passed as a lambda, so the
                                                // engine sees the current value of downloadCancelled
                                                // each time it calls it. The progress callback
                                                // writes each reported percentage straight into the
                                                // state.
                                                CaptionEngine.downloadBaseModelIfNeeded(context, { downloadCancelled }) { pct -> baseDownloadProgress = pct }
                                                    .onSuccess { if (!downloadCancelled) isBaseDownloaded = true }
                                                    .onFailure { e -> if (!downloadCancelled) downloadError = "Download failed: ${e.message}" }
                                                // This runs after either outcome. After a user
                                                // Cancel, the flag is already false, so this line
                                                // changes nothing.
                                                isDownloading = false
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                                    ) {
                                        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(13.dp), tint = AppSettings.accentColor)
                                        Text("Download Base (148 MB)", color = AppSettings.accentColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                            }
                            // The download error is shown only in the not-downloaded branch, under
                            // the download button. It is cleared when a new download starts or
                            // when Cancel is pressed.
                            if (downloadError != null) {
                                Spacer(Modifier.height(4.dp))
                                Text(downloadError!!, color = Color(0xFFFF5252), fontSize = 10.sp)
                            }
                        }

                        Spacer(Modifier.height(14.dp))
                        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF1E1E26))
                        Spacer(Modifier.height(14.dp))

                        Text("Caption Style", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(10.dp))

                        // Each style row has a fixed 70 dp label column, so the chips in all four
                        // rows line up on the same left edge.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Position", modifier = Modifier.width(70.dp), color = Color(0xFF888899), fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // One chip is drawn for each CaptionPosition entry. The chip equal
                                // to the current position gets the accent fill, border and bold
                                // label, and a click only updates the remembered value.
                                CaptionPosition.entries.forEach { p ->
                                    val selected = position == p
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(if (selected) AppSettings.accentColor.copy(alpha = 0.15f) else Color(0xFF1A1A22))
                                            .border(0.5.dp, if (selected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                                            .clickable { position = p }
                                            .padding(horizontal = 12.dp, vertical = 5.dp),
                                        contentAlignment = Alignment.Center
                                    ) { Text(p.label, color = if (selected) AppSettings.accentColor else Color.Gray, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }
                                }
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Size", modifier = Modifier.width(70.dp), color = Color(0xFF888899), fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The size options are fixed 34 dp squares showing each entry's
                                // label. The selected one is highlighted in the same way as the
                                // position chips.
                                CaptionTextSize.entries.forEach { s ->
                                    val selected = textSize == s
                                    Box(
                                        modifier = Modifier
                                            .size(34.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(if (selected) AppSettings.accentColor.copy(alpha = 0.15f) else Color(0xFF1A1A22))
                                            .border(0.5.dp, if (selected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                                            .clickable { textSize = s },
                                        contentAlignment = Alignment.Center
                                    ) { Text(s.label, color = if (selected) AppSettings.accentColor else Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                                }
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Color", modifier = Modifier.width(70.dp), color = Color(0xFF888899), fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each swatch is filled with its entry's color. The selected
                                // swatch gets a 2 dp accent ring, and the others get a zero-width
                                // transparent border, so all swatches stay the same size.
                                CaptionTextColor.entries.forEach { c ->
                                    val selected = textColor == c
                                    Box(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clip(CircleShape)
                                            .background(c.color)
                                            .border(if (selected) 2.dp else 0.dp, if (selected) AppSettings.accentColor else Color.Transparent, CircleShape)
                                            .clickable { textColor = c }
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Language", modifier = Modifier.width(70.dp), color = Color(0xFF888899), fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // One chip is drawn for each CaptionLanguage entry, labelled with
                                // its flag, a space and its display name.
                                CaptionLanguage.entries.forEach { lang ->
                                    val selected = language == lang
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(if (selected) AppSettings.accentColor.copy(alpha = 0.15f) else Color(0xFF1A1A22))
                                            .border(0.5.dp, if (selected) AppSettings.accentColor else Color(0xFF2A2A35), RoundedCornerShape(6.dp))
                                            .clickable { language = lang }
                                            .padding(horizontal = 10.dp, vertical = 5.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(lang.flag + " " + lang.displayName, color = if (selected) AppSettings.accentColor else Color.Gray, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(14.dp))
                        Text("Words per Segment", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            // A value range of 1 to 6 with 4 steps gives six snap points: 1, 2, 3,
                            // 4, 5 and 6, with 2 to 5 as the four interior stops. The snapped
                            // float is therefore whole, and toInt keeps it exactly.
                            Slider(value = wordsPerSegment.toFloat(), onValueChange = { wordsPerSegment = it.toInt() }, valueRange = 1f..6f, steps = 4, colors = SliderDefaults.colors(thumbColor = AppSettings.accentColor, activeTrackColor = AppSettings.accentColor, inactiveTrackColor = Color(0xFF2A2A35)), modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(12.dp))
                            Box(
                                modifier = Modifier
                                    .width(96.dp)
                                    .height(26.dp)
                                    .background(Color(0xFF1A1A22), RoundedCornerShape(4.dp))
                                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(4.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // The label maps 1 to 5 to word counts, and every other value,
                                // which is only 6 given the slider, to "Sentence".
                                Text(if (wordsPerSegment==1) "1 Word" else if (wordsPerSegment==2) "2 Words" else if (wordsPerSegment==3) "3 Words" else if (wordsPerSegment==4) "4 Words" else if (wordsPerSegment==5) "5 Words" else "Sentence", color = AppSettings.accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // The helper text follows the same three cases. For example, a value of 3
                        // reads "Groups of 3 words are shown together."
                        Text(
                            if (wordsPerSegment == 1) "Each word is rendered as a separate timed layer (Word-by-Word)."
                            else if (wordsPerSegment == 6) "Whisper segments are kept as complete sentences."
                            else "Groups of $wordsPerSegment words are shown together.",
                            modifier = Modifier.padding(top = 2.dp),
                            color = Color(0xFF555560), fontSize = 9.sp
                        )

                        Spacer(Modifier.height(16.dp))
                        // The gradient runs from the accent color to a copy whose green channel is
                        // set to 0.6. A click calls the remembered generateCaptions lambda.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(AppSettings.accentColor, AppSettings.accentColor.copy(green = 0.6f))
                                    )
                                )
                                .clickable { generateCaptions() },
                            contentAlignment = Alignment.Center
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(16.dp), tint = Color.Black)
                                Spacer(Modifier.width(8.dp))
                                Text("Generate Captions", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // The PROCESSING body shows a spinner with no progress value and a Cancel button.
                // Nothing else on screen updates until the job ends.
                CaptionPanelState.PROCESSING -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // With no progress argument, this indicator spins without end.
                            CircularProgressIndicator(
                                modifier = Modifier.size(36.dp),
                                color = AppSettings.accentColor,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "Transcribing audio…",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Using local Whisper speech recognition",
                                color = Color(0xFF555566),
                                fontSize = 10.sp
                            )
                            Spacer(Modifier.height(16.dp))
                            // This cancels the launched transcription coroutine and switches the
                            // panel back to IDLE.
                            TextButton(onClick = { captionJob?.cancel(); state = CaptionPanelState.IDLE }) { Text("Cancel") }
                        }
                    }
                }

                // The DONE body shows a short preview of the raw segments, plus Redo and Apply.
                CaptionPanelState.DONE -> {
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Text(
                            "Preview  (${captions.size} captions)",
                            color = Color.Gray,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 130.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Only the first five segments are listed. take(5) on a shorter list
                            // returns all of it, and an empty result shows an empty list.
                            itemsIndexed(captions.take(5)) { _, seg ->
                                Text(
                                    seg.text,
                                    color = Color.White,
                                    fontSize = 11.sp
                                )
                            }
                            // The overflow line covers the rest. For example, 12 captions show
                            // five lines and then "+ 7 more…".
                            if (captions.size > 5) {
                                item {
                                    Text(
                                        "+ ${captions.size - 5} more…",
                                        color = Color.Gray,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Redo only goes back to IDLE. The captions stay until the next
                            // successful run, and all style choices are kept.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF1A1A22))
                                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                                    .clickable { state = CaptionPanelState.IDLE },
                                contentAlignment = Alignment.Center
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                                    Spacer(Modifier.width(6.dp))
                                    Text("Redo", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }

                            // With a weight of 2 against Redo's 1, Apply takes two thirds of the
                            // row's width.
                            Box(
                                modifier = Modifier
                                    .weight(2f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(
                                                AppSettings.accentColor,
                                                AppSettings.accentColor.copy(green = 0.6f)
                                            )
                                        )
                                    )
                                    .clickable {
                                        // Apply is called before dismiss, so the caller receives
                                        // the segments and options while the panel is still
                                        // present.
                                        onApplyCaptions(captions, position, textSize, textColor, wordsPerSegment)
                                        onDismiss()
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Black)
                                    Spacer(Modifier.width(6.dp))
                                    Text("Apply to Timeline", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                // The ERROR body shows whichever message was stored last, with one way back to
                // IDLE.
                CaptionPanelState.ERROR -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                Icons.Default.ErrorOutline,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = Color(0xFFFF5252)
                            )
                            Spacer(Modifier.height(8.dp))
                            // The message comes either from the null-path check in
                            // generateCaptions or from the engine's exception.
                            Text(
                                errorMessage,
                                color = Color.White,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(12.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Try Again does not start a new run. It returns to the IDLE body,
                                // where the user presses Generate again.
                                TextButton(onClick = { state = CaptionPanelState.IDLE }) { Text("Try Again") }
                            }
                        }
                    }
                }
            }

            // This bottom spacing follows every state body, but not the no-source placeholder.
            Spacer(Modifier.height(8.dp))
        }
    }
}
