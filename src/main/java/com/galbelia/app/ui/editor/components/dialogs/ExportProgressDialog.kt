/*
 * Maps the status string onto the dialog. The title picks one of three texts, and any status other
 * than SUCCESS or FAILED reads as Exporting. The body adds the progress bar only while RUNNING,
 * adds the path and the Open button only on SUCCESS with a known path, and shows a non-empty
 * message in any state. Close and outside taps both call onClose, so the dialog can be closed
 * while an export runs.
 */
package com.galbelia.app.ui.editor.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galbelia.app.data.AppSettings

/**
 * The export's progress as the service reports it: "RUNNING" with a percentage, then "SUCCESS"
 * with the saved file, which Open hands to onOpenVideo, or "FAILED" with the message.
 */
@Composable
fun ExportProgressDialog(
    exportProgress: Int,
    exportStatus: String,
    exportMessage: String,
    outputFinalPath: String?,
    onClose: () -> Unit,
    onOpenVideo: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = Color(0xFF1E1E26),
        title = {
            Text(
                when (exportStatus) {
                    "SUCCESS" -> "Export Completed"
                    "FAILED" -> "Export Failed"
                    else -> "Exporting..."
                },
                color = Color.White
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (exportStatus == "RUNNING") {
                    // exportProgress is read on a 0 to 100 scale, so 45 fills 0.45 of the bar.
                    LinearProgressIndicator(
                        progress = { exportProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = AppSettings.accentColor
                    )
                    Text("$exportProgress%", color = Color.White)
                }
                if (exportStatus == "SUCCESS" && outputFinalPath != null) {
                    Text(outputFinalPath, color = Color.Gray)
                }
                if (exportMessage.isNotEmpty()) {
                    // The message is red only for FAILED and gray otherwise; an empty message adds
                    // no line.
                    Text(exportMessage, color = if (exportStatus == "FAILED") Color(0xFFFF5252) else Color.Gray)
                }
            }
        },
        confirmButton = {
            if (exportStatus == "SUCCESS" && outputFinalPath != null) {
                // Open is offered only with a path, so a SUCCESS without one leaves only Close.
                TextButton(onClick = { onOpenVideo(outputFinalPath) }) { Text("Open", color = AppSettings.accentColor) }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Close", color = Color.White) }
        }
    )
}
