/*
 * Renders the trailing label of the caption preview, counting hidden captions from the full
 * segment list held in a Compose state.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.captions.CaptionSegment

// Shows how many captions are hidden beyond the first five in the preview list
@Composable
internal fun LazyItemScope.MoreCaptionsLabel(captionSegments: MutableState<List<CaptionSegment>>) {
    // Counts size minus 5, so 8 segments read "+ 3 more captions"; the label only makes sense
    // above five segments.
    Text(
        text = "+ " + (captionSegments.value.size - 5) + " more captions",
        modifier = Modifier.padding(start = 4.dp),
        color = Color(0xFF555566),
        fontSize = 10.sp
    )
}
