/*
 * Shows a fixed notice for a tool without a panel. An image, the tool name and one line of text
 * are centred in a single column, with OK as the only button. OK and outside taps both call
 * onDismiss, so the caller decides when the dialog goes away. The dialog keeps no state of its own
 * and only reads toolName.
 */
package com.galbelia.app.ui.editor.components.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.R
import com.galbelia.app.data.AppSettings

/**
 * Shown for a bottom-bar tool that has no panel yet. Close and outside taps call onDismiss.
 */
@Composable
fun UnderDevelopmentDialog(toolName: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E26),
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK", color = AppSettings.accentColor) }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The image has no content description, so accessibility services pass over it;
                // the tool name below carries the meaning.
                Image(
                    painter = painterResource(R.drawable.cat_developer_working),
                    contentDescription = null,
                    modifier = Modifier.size(88.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(toolName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                // The text is centred so a wrapped line stays under the image rather than aligning
                // to the left edge.
                Text(
                    "This tool is under development.",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    )
}
