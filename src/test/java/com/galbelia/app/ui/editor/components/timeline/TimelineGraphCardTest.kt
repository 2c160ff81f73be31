/*
 * Composes TimelineGraphCard in a bare activity and drives it with raw touches on the root node,
 * checking what its callbacks report. Touch points are worked out from the card's time and value
 * scale given in the comments. One test drags a curve handle and reads the final reported handles.
 * The other zooms out and taps to move the playhead.
 */
package com.galbelia.app.ui.editor.components.timeline

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineGraphCardTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun draggingTheFirstHandleReshapesTheActiveSegmentsEase() {
        // Each curve callback is stored as the segment index followed by the four handle
        // coordinates, so the last entry is where the drag ended.
        val curves = mutableListOf<List<Float>>()
        // Robolectric builds and sets up the activity, so the empty compose rule can find the
        // content set on it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TimelineGraphCard(
                currentTimeMs = 0L, totalDurationMs = 2000L, activeProperty = "Opacity", activePropKey = "opacityVal",
                keyframes = listOf(Keyframe(0L, 0f), Keyframe(1000L, 100f)), zoomLevel = 100.dp,
                scrollState = rememberScrollState(), startPaddingDp = 0.dp, endPaddingDp = 0.dp, onClose = {},
                onKeyframeCurveChanged = { i, x1, y1, x2, y2 -> curves += listOf(i.toFloat(), x1, y1, x2, y2) },
                onDragStart = {}
            )
        }
        rule.waitForIdle()
        // A frame is drawn once, as the screen would.
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        // Density 1. Times start 40 px in, 100 px a second; values -30..130 fill the 200 px height,
        // so the segment runs from (40, 162.5) to (140, 37.5) and its first handle is at (73, 121.25).
        rule.onRoot().performTouchInput { down(Offset(73f, 121f)); moveBy(Offset(20f, 0f)); moveTo(Offset(90f, 100f)); up() }
        rule.waitForIdle()
        // The release point (90, 100) gives x1 = (90 - 40) / 100 = 0.5. It gives y1 = (162.5 -
        // 100) / 125 = 0.5 on the segment's 0..1 value span. The second handle stays at its
        // starting (0.66, 0.66).
        assertEquals(listOf(0f, 0.5f, 0.5f, 0.66f, 0.66f), curves.last())
    }

    @Test
    fun aTapNearTheEndOfAZoomedOutGraphMovesThePlayhead() {
        // Every playhead time the card reports is kept, so the check also proves the tap reported
        // exactly one.
        val times = mutableListOf<Long>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TimelineGraphCard(
                currentTimeMs = 0L, totalDurationMs = 2000L, activeProperty = "Opacity", activePropKey = "opacityVal",
                keyframes = listOf(Keyframe(0L, 50f)), zoomLevel = 100.dp,
                scrollState = rememberScrollState(), startPaddingDp = 0.dp, endPaddingDp = 0.dp, onClose = {},
                onTimeChange = { times += it }, onKeyframeCurveChanged = { _, _, _, _, _ -> }, onDragStart = {}
            )
        }
        rule.waitForIdle()
        // Six taps on H- reach the 0.5 floor: times start 40 px in, 50 px a second, so 2 s ends at 140.
        repeat(6) { rule.onNodeWithText("H-").performClick() }
        rule.onRoot().performTouchInput { click(Offset(135f, 100f)) }
        rule.waitForIdle()
        // (135 - 40) px at 50 px a second is 1.9 s, so the tap reports 1900 ms.
        assertEquals(listOf(1900L), times)
    }
}
