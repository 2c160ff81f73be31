/*
 * Renders the caption segment at a given index as a lazy list item on a fixed dark background,
 * with the AppSettings accent colour used only for the start badge.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.captions.CaptionSegment
import com.galbelia.app.data.AppSettings

// One caption row: start time badge, caption text and duration
@Composable
fun LazyItemScope.CaptionGeneratorPanelItemContent(items: List<CaptionSegment>, index: Int) {
    // The list is indexed directly, so the caller must pass an index within its bounds or this
    // throws.
    val segment = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1A1A22), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Integer division truncates the start to whole seconds: startMs 2999 shows "2s" and 3000
        // shows "3s".
        Text(
            text = "${segment.startMs / 1000L}s",
            modifier = Modifier
                .background(AppSettings.accentColor.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = AppSettings.accentColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1 gives the caption all the width the badge and duration leave, and a single line
        // with ellipsis keeps long text from wrapping.
        Text(
            text = segment.text,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        // The duration also truncates, so any segment shorter than 1000 ms shows "0s".
        Text(
            text = "${segment.durationMs / 1000L}s",
            color = Color(0xFF555566),
            fontSize = 9.sp
        )
    }
}
