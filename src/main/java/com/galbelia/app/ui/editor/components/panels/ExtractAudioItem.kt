/*
 * Draws a full-width, 34 dp accent-coloured button with a music-note icon and a bold "Extract
 * Audio" label, set 4 dp below the content before it; a click only forwards to onExtractAudio,
 * which leaves the extraction itself to the caller.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings

/**
 * As a LazyItemScope extension it is called from inside a lazy list item; it keeps no state and
 * reads AppSettings.accentColor on each composition.
 */
@Composable
internal fun LazyItemScope.ExtractAudioItem(
    onExtractAudio: () -> Unit,
) {
    Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
    // Zero content padding lets the 16 dp icon, 8 dp gap and 11 sp text fit inside the 34 dp
    // height; the icon has no content description because the text beside it names the action.
    Button(
        onClick = onExtractAudio,
        modifier =
            Modifier
                .fillMaxWidth()
                .height(34.dp),
        shape = RoundedCornerShape(4.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = AppSettings.accentColor,
                contentColor = Color.White,
            ),
        contentPadding = PaddingValues(0.dp),
        content = {
            Icon(
                imageVector = Icons.Default.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Extract Audio",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
        },
    )
}
