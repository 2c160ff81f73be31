/*
 * Renders a caption panel for a video layer. The user picks placement, size, color and language,
 * prepares a model, transcribes, then applies the result. CaptionGeneratorPanel keeps all state in
 * remembered Compose values and chooses its body from panelState. Transcription and the model
 * download run as coroutines in the composition's scope and write back into that state, which
 * triggers recomposition. Once segments arrive, StyleCaptionOptionsScreen lists them and offers a
 * font choice, and Apply hands the segments and chosen styles to onGenerate.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.R
import com.galbelia.app.captions.CaptionLanguage
import com.galbelia.app.captions.CaptionSegment
import com.galbelia.app.captions.CaptionEngine
import java.net.URLDecoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CaptionGeneratorPanel(
    videoUrl: String?,
    label: String,
    onGenerate: (segments: List<CaptionSegment>, position: CaptionPosition, textSize: CaptionTextSize, textColor: CaptionTextColor, fontId: Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The state moves from IDLE to PROCESSING, then to DONE or ERROR. The Back button in ERROR
    // returns it to IDLE.
    var panelState by remember { mutableStateOf(CaptionPanelState.IDLE) }
    // Stays empty until a transcription succeeds, and is only read in the DONE branch and by
    // Apply.
    var segments by remember { mutableStateOf<List<CaptionSegment>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var position by remember { mutableStateOf(CaptionPosition.BOTTOM) }
    var textSize by remember { mutableStateOf(CaptionTextSize.MEDIUM) }
    var textColor by remember { mutableStateOf(CaptionTextColor.WHITE) }
    var language by remember { mutableStateOf(CaptionLanguage.ENGLISH) }
    // Matches the first entry of the font row below, so that button starts out disabled as the
    // current choice.
    var fontId by remember { mutableStateOf(com.galbelia.app.R.font.dancing_regular) }

    // Loops from 0 to 1 every 1400 ms and restarts, for example 0.5 at 700 ms. It only drives the
    // sweeping bar in PROCESSING and does not reflect real transcription progress.
    val progress by rememberInfiniteTransition(label = "scan").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "progress"
    )

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Decodes the layer URL if possible (falls back to the raw value) and transcribes it in the background.
    val startTranscription = {
        panelState = CaptionPanelState.PROCESSING
        val decodedUrl = videoUrl?.let {
            // Turns escapes such as "a%20b.mp4" into "a b.mp4". Malformed escapes throw, and the
            // raw URL is then used unchanged.
            try {
                URLDecoder.decode(it, "UTF-8")
            } catch (e: Exception) {
                it
            }
        }
        if (decodedUrl != null) {
            // The job belongs to the composition's scope, so it is cancelled if the panel leaves
            // composition before the result arrives.
            scope.launch {
                try {
                    val result = CaptionEngine.transcribe(context, decodedUrl, language)
                    segments = result
                    panelState = CaptionPanelState.DONE
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errorMessage = e.message
                    panelState = CaptionPanelState.ERROR
                }
            }
        } else {
            // PROCESSING is set first, but with no URL the state moves straight to ERROR in the
            // same click.
            errorMessage = "No video layer URL available."
            panelState = CaptionPanelState.ERROR
        }
    }

    Column(modifier = modifier) {
        when (panelState) {
            CaptionPanelState.IDLE -> Column {
                // These values are remembered inside the IDLE branch, so they are discarded when
                // the panel leaves IDLE. After Back from ERROR, Prepare must run again before
                // Generate is enabled.
                var isModelReady by remember { mutableStateOf(false) }
                var downloadPercent by remember { mutableIntStateOf(0) }
                var isDownloading by remember { mutableStateOf(false) }
                var isTranscriptionEnabled by remember { mutableStateOf(false) }
                var transcriptionStatus by remember { mutableStateOf<String?>("DISABLED") }

                Row {
                    CaptionPosition.entries.forEach { option ->
                        Button(onClick = { position = option }) {
                            Text(option.name)
                        }
                    }
                }
                Row {
                    CaptionTextSize.entries.forEach { option ->
                        Button(onClick = { textSize = option }) {
                            Text(option.name)
                        }
                    }
                }
                Row {
                    CaptionTextColor.entries.forEach { option ->
                        Button(onClick = { textColor = option }) {
                            Text(option.name)
                        }
                    }
                }
                Row {
                    CaptionLanguage.entries.forEach { option ->
                        Button(onClick = { language = option }) {
                            Text(option.name)
                        }
                    }
                }

                // downloadPercent is updated from the download callback, so this text changes
                // while the model loads.
                if (isDownloading) {
                    Text("$downloadPercent%")
                }
                // Shows "DISABLED" at first, nothing while preparing, and the exception message if
                // preparing fails. A failure without a message shows nothing.
                transcriptionStatus?.let { Text(it) }

                Row {
                    Button(
                        onClick = {
                            isTranscriptionEnabled = false
                            isDownloading = true
                            downloadPercent = 0
                            transcriptionStatus = null
                            scope.launch {
                                try {
                                    // getOrThrow turns a failed Result into an exception, so
                                    // failures reach the catch block below along with exceptions
                                    // thrown directly.
                                    CaptionEngine.downloadBaseModelIfNeeded(context) { percent -> downloadPercent = percent }.getOrThrow()
                                    if (!isTranscriptionEnabled) {
                                        isModelReady = true
                                    }
                                } catch (e: Exception) {
                                    transcriptionStatus = e.message
                                } finally {
                                    // Runs on both success and failure, so the Prepare button is
                                    // re-enabled either way.
                                    isDownloading = false
                                }
                            }
                        },
                        enabled = !isDownloading
                    ) {
                        Text("Prepare")
                    }
                    // Enabled only after a download attempt completes without an exception.
                    Button(onClick = { startTranscription() }, enabled = isModelReady) {
                        Text("Generate")
                    }
                }
            }

            // The lambda form reads progress at draw time, so each animation frame moves the bar.
            CaptionPanelState.PROCESSING -> LinearProgressIndicator(progress = { progress })

            CaptionPanelState.ERROR -> Column {
                // An exception without a message leaves this text blank.
                Text(errorMessage ?: "")
                Button(onClick = { panelState = CaptionPanelState.IDLE }) {
                    Text("Back")
                }
            }

            else -> Column {
                // Reached only in the DONE state, after a successful transcription.
                StyleCaptionOptionsScreen(
                    label = label,
                    segments = segments,
                    fontId = fontId,
                    onFontChange = { fontId = it },
                    onClose = onClose
                )
                Row {
                    // The style values are read at click time, so any choice made in IDLE is
                    // passed along. onClose runs after onGenerate has received them.
                    Button(onClick = {
                        onGenerate(segments, position, textSize, textColor, fontId)
                        onClose()
                    }) {
                        Text("Apply")
                    }
                }
            }
        }
    }
}

/**
 * The page shown once captions are ready: the layer's label with a close button, one row per
 * segment, and the caption font, one of the app's fonts ([fontId]).
 */
@Composable
private fun StyleCaptionOptionsScreen(
    label: String,
    segments: List<CaptionSegment>,
    fontId: Int,
    onFontChange: (Int) -> Unit,
    onClose: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = onClose) { CaptionGeneratorPanelLambda1() }
    }
    // Caps the list at 130 dp so long transcripts scroll within the panel instead of pushing the
    // buttons away. Items are keyed by their index.
    LazyColumn(modifier = Modifier.heightIn(max = 130.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            segments.size,
            key = CaptionGeneratorPanelItemKeys({ index, _ -> index }, segments),
            contentType = CaptionGeneratorPanelItemContentType(segments)
        ) { index -> CaptionGeneratorPanelItemContent(segments, index) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each button previews its font in its own typeface. The button for the current fontId is
        // disabled, which marks the selection and keeps a repeat click from firing onFontChange.
        listOf(R.font.dancing_regular, R.font.moderniz).forEach { id ->
            Button(onClick = { onFontChange(id) }, enabled = id != fontId) {
                Text("Aa", fontFamily = FontFamily(Font(id)))
            }
        }
    }
}
