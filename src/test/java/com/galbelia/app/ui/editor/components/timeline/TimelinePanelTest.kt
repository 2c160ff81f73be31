package com.galbelia.app.ui.editor.components.timeline

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The timeline's gestures, composed with plain state; the density is 1, so 1 dp is 1 px. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp")
class TimelinePanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val layers = mutableStateListOf(
        TimelineLayer(id = "a", name = "Clip A", color = Color.Blue, durationMs = 2000L, trackIndex = 0),
        TimelineLayer(id = "b", name = "Clip B", color = Color.Green, durationMs = 1000L, trackIndex = 1)
    )
    private val calls = mutableListOf<String>()
    private var selected by mutableStateOf<String?>(null)
    private var zoom by mutableStateOf(100.dp)

    private fun update(id: String, change: (TimelineLayer) -> TimelineLayer) {
        val i = layers.indexOfFirst { it.id == id }
        layers[i] = change(layers[i])
    }

    private fun show(content: @Composable () -> Unit = { Timeline() }) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { content() }
        rule.waitForIdle()
    }

    @Composable
    private fun Timeline(tabs: List<String> = listOf("root"), onZoom: (Dp) -> Unit = { zoom = it }) {
        var viewMode by remember { mutableStateOf(TimelineViewMode.TRACK_VIEW) }
        TimelinePanel(
            currentTimeMs = 0L, totalDurationMs = 10_000L, layers = layers, zoomLevelDp = zoom,
            isCollapsed = false, onCollapsedChange = {}, onTimeChange = {},
            onTrimStart = { id, d -> calls += "trimStart $d"; update(id) { it.copy(startTimeMs = it.startTimeMs + d, durationMs = it.durationMs - d) } },
            onTrimEnd = { id, d -> calls += "trimEnd $d"; update(id) { it.copy(durationMs = it.durationMs + d) } },
            onMove = { id, d -> calls += "move $d"; update(id) { it.copy(startTimeMs = it.startTimeMs + d) } },
            onAddLayer = {}, onUpdateLayer = {},
            onTrackReorder = { from, to -> calls += "reorder $from $to" },
            selectedLayerId = selected, onLayerSelect = { selected = it },
            activeTabId = "root", openTabs = tabs, tabTitles = mapOf("comp1" to "Intro"), rootTitle = "Main",
            onTabSelect = { calls += "select $it" }, onTabClose = { calls += "close $it" },
            viewMode = viewMode, onViewModeToggle = { viewMode = TimelineViewMode.LAYER_VIEW },
            onLayerTrackChange = { id, track -> calls += "track $id $track"; update(id) { it.copy(trackIndex = track) } },
            onTrackSwap = { t1, t2 ->
                calls += "swap $t1 $t2"
                layers.replaceAll { l -> l.copy(trackIndex = if (l.trackIndex == t1) t2 else if (l.trackIndex == t2) t1 else l.trackIndex) }
            },
            onZoomLevelChange = onZoom
        )
    }

    /** Sums the ms of the calls named [kind] made while [block] runs. */
    private fun msOf(kind: String, block: () -> Unit): Long {
        val before = calls.size
        block()
        rule.waitForIdle()
        return calls.drop(before).filter { it.startsWith("$kind ") }.sumOf { it.substringAfter(' ').toLong() }
    }

    @Test
    fun selectedClipMovesTrimsBothEdgesAndChangesTrackInOneDrag() {
        show()
        rule.onNodeWithText("Clip A").performClick()
        rule.waitForIdle()
        assertEquals("a", selected)

        // Each drag first passes the touch slop; the steps after it count whole: 1 px is 10 ms. The
        // clip is grabbed right of its name, away from the trim handles at its edges.
        rule.onNodeWithText("Clip A").performTouchInput { down(centerRight + Offset(40f, 0f)); moveBy(Offset(30f, 0f)) }
        assertEquals(500L, msOf("move") { rule.onRoot().performTouchInput { moveBy(Offset(50f, 0f)); up() } })

        rule.onNodeWithContentDescription("Trim start").performTouchInput { down(center); moveBy(Offset(30f, 0f)) }
        assertEquals(300L, msOf("trimStart") { rule.onRoot().performTouchInput { moveBy(Offset(30f, 0f)); up() } })
        rule.onNodeWithContentDescription("Trim end").performTouchInput { down(center); moveBy(Offset(-30f, 0f)) }
        assertEquals(-400L, msOf("trimEnd") { rule.onRoot().performTouchInput { moveBy(Offset(-40f, 0f)); up() } })

        // Up one 36 dp row is track 1 (tracks are listed highest first); the same drag then goes on
        // moving the clip on its new track.
        rule.onNodeWithText("Clip A").performTouchInput { down(centerRight + Offset(40f, 0f)); moveBy(Offset(0f, -30f)); moveBy(Offset(0f, -20f)) }
        rule.waitForIdle()
        assertEquals("track a 1", calls.last())
        assertEquals(200L, msOf("move") { rule.onRoot().performTouchInput { moveBy(Offset(20f, 0f)); up() } })
    }

    @Test
    fun aClipMovedInTrackViewThenDraggedUpInLayerViewKeepsItsTrack() {
        show()
        rule.onNodeWithText("Clip A").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Clip A").performTouchInput { down(centerRight + Offset(40f, 0f)); moveBy(Offset(30f, 0f)); moveBy(Offset(20f, 0f)); up() }
        rule.onNodeWithContentDescription("Switch Layout").performClick()
        rule.waitForIdle()
        // Without reselecting, Clip A (the lower layer row) is dragged up past one row.
        rule.onNodeWithText("Clip A").performTouchInput { down(centerRight + Offset(40f, 0f)); moveBy(Offset(0f, -30f)); moveBy(Offset(0f, -20f)); up() }
        rule.waitForIdle()
        assertEquals(emptyList<String>(), calls.filter { it.startsWith("track") })
        assertEquals(listOf(0, 1), layers.map { it.trackIndex })
    }

    @Test
    fun tabsSelectCloseAndSwitchViewAndAHandleDragSwapsTracksOnce() {
        show { Timeline(tabs = listOf("root", "comp1")) }
        // The tab is tapped at its icon: Compose widens the 10dp ✕ to a 48dp target.
        rule.onNodeWithText("Intro").performTouchInput { click(centerLeft + Offset(12f, 0f)) }
        rule.onNodeWithContentDescription("Close Tab").performClick()
        rule.waitForIdle()
        assertEquals(listOf("select comp1", "close comp1"), calls)

        // The top handle is track 1's; dragged down past one row it swaps with track 0, and going
        // on downward does not swap the two back.
        rule.onNodeWithContentDescription("Toggle Drag Reorder").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithContentDescription("Drag to reorder")[0].performTouchInput { down(center) }
        for (dy in listOf(30f, 30f, 10f, 10f)) {
            // One move a frame, as a device delivers them.
            rule.onRoot().performTouchInput { moveBy(Offset(0f, dy)) }
            rule.waitForIdle()
        }
        rule.onRoot().performTouchInput { up() }
        rule.waitForIdle()
        assertEquals(listOf("swap 1 0"), calls.drop(2))
        assertEquals(listOf(1, 0), layers.map { it.trackIndex })

        rule.onNodeWithContentDescription("Switch Layout").performClick()
        rule.onNodeWithText("Layer").assertExists()
    }

    @Test
    fun pinchZoomStopsAt500Dp() {
        zoom = 400.dp
        val zooms = mutableListOf<Dp>()
        show { Timeline(onZoom = { zooms += it; zoom = it }) }
        // Fingers 50 px apart spread 10 px a step; each step is a frame, as on a device.
        rule.onRoot().performTouchInput { down(0, Offset(200f, 200f)); down(1, Offset(250f, 200f)) }
        for (step in 1..4) {
            rule.onRoot().performTouchInput {
                updatePointerTo(0, Offset(200f - 5f * step, 200f)); updatePointerTo(1, Offset(250f + 5f * step, 200f)); move()
            }
            rule.waitForIdle()
        }
        rule.onRoot().performTouchInput { up(0); up(1) }
        rule.waitForIdle()
        assertEquals(500.dp, zooms.max())
        assertEquals(500.dp, zoom)
    }
}
