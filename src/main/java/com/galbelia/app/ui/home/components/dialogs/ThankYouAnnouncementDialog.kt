/*
 * Shows a full-screen dimmed dialog holding a thank-you card, with a local "don't show again" flag
 * that the card's checkbox row edits. Both ways out, a dismiss request such as a back press and
 * the Continue button, go through confirmThankYouDismiss, which saves the flag to AppSettings only
 * when it is checked and then calls onDismiss. The caller decides when to show the dialog; this
 * code writes the setting but never reads it.
 */
package com.galbelia.app.ui.home.components.dialogs

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galbelia.app.R
import com.galbelia.app.data.AppSettings

@Composable
fun ThankYouAnnouncementDialog(
    onDismiss: () -> Unit
) {
    // The context is captured here because confirmThankYouDismiss runs later inside click and
    // dismiss callbacks, where LocalContext cannot be read.
    val context = LocalContext.current
    // Remembered only while the dialog stays composed, so the flag starts unchecked every time the
    // dialog is shown; nothing is saved until a dismiss path runs.
    val dontShowAgain = remember { mutableStateOf(false) }

    // Turning off the platform default width lets the content span the whole window, so the Box
    // can paint its own dim layer and the card can size itself.
    Dialog(
        onDismissRequest = { confirmThankYouDismiss(context, onDismiss, dontShowAgain) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Dimmed overlay background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Width ends up as the smaller of 85% of the padded space and 320dp, centered. For
            // example, on a 360dp screen, 328dp is left after padding, giving about 279dp; on an
            // 800dp screen, 768dp gives about 653dp, capped to 320dp.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .wrapContentWidth()
                    .widthIn(max = 320.dp)
                    .wrapContentHeight()
                    .border(
                        width = 1.dp,
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                AppSettings.accentColor.copy(alpha = 0.8f),
                                Color(0xFFFF4081).copy(alpha = 0.4f),
                                Color(0xFF2A2A3C).copy(alpha = 0.3f)
                            )
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF14141E))
            ) {
                ThankYouCardContent(
                    context = context,
                    onDismiss = onDismiss,
                    dontShowAgain = dontShowAgain
                )
            }
        }
    }
}

/**
 * The flag is saved before onDismiss so the choice is stored even if the caller removes the dialog
 * at once. An unchecked box writes nothing, so an earlier saved true is never reset here.
 */
private fun confirmThankYouDismiss(
    context: Context,
    onDismiss: () -> Unit,
    dontShowAgain: MutableState<Boolean>
) {
    if (dontShowAgain.value) {
        AppSettings.setDontShowThankYouAgain(context, true)
    }
    onDismiss()
}

/**
 * The thank-you card: the rose, the message, "Don't show again" and the button that closes it
 * through confirmThankYouDismiss, like a back press does.
 */
@Composable
private fun ThankYouCardContent(
    context: Context,
    onDismiss: () -> Unit,
    dontShowAgain: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null description makes accessibility services skip this purely decorative image.
        Image(
            painter = painterResource(R.drawable.thank_you_rose),
            contentDescription = null,
            modifier = Modifier.size(88.dp)
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text("Thank You!", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Thank you for editing with GalbeLia. Every project you make helps this editor grow.",
            color = Color.Gray,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(12.dp))
        // This edits the same state object that both dismiss paths read when they close the
        // dialog.
        DontShowAgainRow(dontShowAgain)
        Spacer(modifier = Modifier.height(8.dp))
        // Uses the same close logic as onDismissRequest, so the button and the back press behave
        // identically.
        AnnouncementButton("Continue") { confirmThankYouDismiss(context, onDismiss, dontShowAgain) }
    }
}

// The "Don't show again" checkbox shared by the announcement dialogs; the row toggles it too
@Composable
internal fun DontShowAgainRow(dontShowAgain: MutableState<Boolean>) {
    // Tapping the label toggles the flag through the row, while a tap on the box itself goes to
    // the Checkbox's own handler.
    Row(
        modifier = Modifier.clickable { dontShowAgain.value = !dontShowAgain.value },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = dontShowAgain.value,
            onCheckedChange = { dontShowAgain.value = it },
            colors = CheckboxDefaults.colors(checkedColor = AppSettings.accentColor, uncheckedColor = Color.Gray)
        )
        Text("Don't show again", color = Color.Gray, fontSize = 12.sp)
    }
}

// The full-width accent button that closes an announcement
@Composable
internal fun AnnouncementButton(label: String, onClick: () -> Unit) {
    // Fills the width of whatever column it sits in, which here is the card's padded width.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(42.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppSettings.accentColor)
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}
