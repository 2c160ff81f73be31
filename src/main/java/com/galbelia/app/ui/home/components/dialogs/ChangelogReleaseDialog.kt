/*
 * Shows a fixed list of release notes in a dialog with a don't-show-again option, and saves that
 * choice through AppSettings when the dialog closes.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.galbelia.app.data.AppSettings

/**
 * Shown in this order, each as a bullet line.
 */
private val releaseNotes = listOf(
    "Projects on Home: create, rename, duplicate and delete",
    "Multi-track timeline with keyframes and nested compositions",
    "Effects, filters, transitions, captions and a 3D camera",
    "Export to video or audio"
)

/**
 * The release notes shown once after the thank-you dialog. Closing it, by its button or by a back
 * press, saves "Don't show again" when it is checked.
 */
@Composable
fun ChangelogReleaseDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Held in remember, so it starts unchecked every time the dialog enters composition.
    val dontShowAgain = remember { mutableStateOf(false) }
    // Both a dismiss and the Got it button run this, so the choice is saved however the dialog is
    // closed. Only a checked box writes; an unchecked one leaves the stored setting as it was.
    val close = {
        if (dontShowAgain.value) AppSettings.setDontShowChangelogAgain(context, true)
        onClose()
    }

    // onDismissRequest covers a back press and a tap outside the card.
    Dialog(onDismissRequest = close) {
        Card(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .border(1.dp, AppSettings.accentColor.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF14141E))
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Text("What's New", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(12.dp))
                releaseNotes.forEach { note ->
                    Text("•  $note", color = Color.Gray, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(vertical = 3.dp))
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The row receives the MutableState itself, and close reads whatever value it
                // holds at the moment of closing.
                DontShowAgainRow(dontShowAgain)
                Spacer(modifier = Modifier.height(8.dp))
                AnnouncementButton("Got it", onClick = close)
            }
        }
    }
}
