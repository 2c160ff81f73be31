package com.galbelia.app.ui.editor.components.timeline

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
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
        val curves = mutableListOf<List<Float>>()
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
        assertEquals(listOf(0f, 0.5f, 0.5f, 0.66f, 0.66f), curves.last())
    }
}
