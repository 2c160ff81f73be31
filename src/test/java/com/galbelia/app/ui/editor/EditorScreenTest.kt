/*
 * Drives EditorScreen in a Robolectric activity through the Compose test rule from
 * ActivityComposeTest, on a w600dp-h1000dp screen. Actions go through the add menu, the bottom
 * bar, the More menu and dialogs. Results are read from ShadowNativeEngine: its layers, durations,
 * recorded effect calls and composition size. Projects with layers are put into ProjectStore
 * before opening. The MediaStoreHost provider and ShadowMediaMetadataRetriever supply the media
 * that pickers and routes read.
 */
package com.galbelia.app.ui.editor

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.galbelia.app.ActivityComposeTest
import com.galbelia.app.data.ClipboardStore
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.MediaStoreHost
import com.galbelia.stubs.ShadowNativeEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The editor's jobs through EditorScreen as the app opens it, read back from the engine's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")
class EditorScreenTest : ActivityComposeTest() {
    /**
     * The keyframe at 1500 ms is what the Next Keyframe button moves the playhead to before a
     * split.
     */
    private val clip = TimelineLayer("adj_a", "Clip A", Color.Red, 4000L, keyframes = mapOf("posX" to listOf(Keyframe(1500L, 0f))))

    /**
     * Stores a project only when layers are given, then builds the activity and sets EditorScreen
     * with no-op callbacks.
     */
    private fun open(project: String, videoUri: String? = null, vararg layers: TimelineLayer) {
        if (layers.isNotEmpty()) ProjectStore.addOrUpdateProject(project, "16:9", "0:04", layers = layers.toList())
        activity.setup().get().setContent { EditorScreen(project, videoUri, null, null, null, null, {}, {}) }
        rule.waitForIdle()
    }

    /** Taps Clip A on the timeline (its text stands merged into the editor's clickable root). */
    private fun select() = rule.onNodeWithText("Clip A", useUnmergedTree = true).performClick()

    private fun ids() = ShadowNativeEngine.layers.keys.toList()

    private fun add(vararg path: String) {
        rule.onNodeWithContentDescription("Add Layer or Track").performClick()
        // Matching only inside popups keeps menu entries apart from same-named text elsewhere on
        // screen.
        path.forEach { rule.onNode(hasText(it) and hasAnyAncestor(isPopup())).performClick() }
        rule.waitForIdle()
    }

    /** Taps [label] in the bottom bar (the lowest lazy row, merged into the root), scrolled into view. */
    private fun bar(label: String) {
        val item = hasText(label) or hasContentDescription(label)
        val lists = rule.onAllNodes(hasScrollToIndexAction(), useUnmergedTree = true)
        val nodes = lists.fetchSemanticsNodes()
        // Of all the scrollable lists, the one whose top is lowest on screen is taken as the
        // bottom bar, and it is scrolled to the item.
        lists[nodes.indices.maxBy { nodes[it].boundsInRoot.top }].performScrollToNode(item)
        // hasClickAction picks the tappable node, not a merged label.
        rule.onNode(item and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    @Test
    fun addMenuAddsALayerOfEachType() {
        open("Frame add")
        add("Text")
        add("Control", "Adjustment")
        add("Control", "Null Object")
        add("Plugin", "Solid")
        // Taps the first clickable node of the open dialog so the next add can reach the menu.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        // Footage: an image of the device's library, picked in the media picker, becomes a layer.
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        // The media permissions are granted so the picker can read the inserted images.
        shadowOf(activity.get().application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        activity.get().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        })
        add("Footage")
        // Waits until the picker shows the thumbnail described as photo.png.
        rule.waitUntil { rule.onAllNodesWithContentDescription("photo.png").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("photo.png").performClick()
        rule.onNodeWithText("Import (1)").performClick()
        // The import's thread hands the layers to the main looper, which idles only when asked.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ids().any { it.startsWith("img_") } }
        add("Audio")
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals("audio/*", request.intent.type)
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/song.mp3")))
        // The audio layer is added off the first frame, so the test waits for an aud_ id.
        rule.waitUntil(5000) { ids().any { it.startsWith("aud_") } }
        // Last: a camera opens its 3D panel over the timeline's add button.
        add("Control", "Camera")
        // The prefix before the first underscore shows each layer's type in the order added.
        assertEquals(listOf("text", "adj", "null", "solid", "img", "aud", "camera"), ids().map { it.substringBefore('_') })
    }

    @Test
    fun footageImportOfTwoImagesAddsTwoNumberedLayers() {
        open("Frame footage")
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        shadowOf(activity.get().application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        listOf("photo.png" to "image/png", "sky.jpg" to "image/jpeg").forEach { (name, type) ->
            activity.get().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, type)
            })
        }
        add("Footage")
        // Waits for the second image to be listed before tapping both.
        rule.waitUntil { rule.onAllNodesWithContentDescription("sky.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("photo.png").performClick()
        rule.onNodeWithContentDescription("sky.jpg").performClick()
        rule.onNodeWithText("Import (2)").performClick()
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ids().any { it.startsWith("img_") } }
        // Each imported image gives its own img_ layer, named Image 1 and Image 2 on the timeline.
        assertEquals(2, ids().count { it.startsWith("img_") })
        rule.onNodeWithText("Image 1", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Image 2", useUnmergedTree = true).assertExists()
    }

    @Test
    fun splitCutsTheSelectedLayerAtThePlayhead() {
        open("Frame split", null, clip)
        select()
        // The playhead goes to the layer's keyframe at 1500 ms.
        rule.onNodeWithContentDescription("Next Keyframe").performClick()
        bar("Edit")
        // Splitting at 1500 ms leaves the original at 0..1500. The new adj_a_split_ layer starts
        // at 1500 and runs the remaining 4000 − 1500 = 2500 ms.
        bar("Split")
        val second = ids().single { it.startsWith("adj_a_split_") }
        assertEquals(listOf(0L, 1500L), ShadowNativeEngine.layers.getValue("adj_a").let { listOf(it.startMs, it.durationMs) })
        assertEquals(listOf(1500L, 2500L), ShadowNativeEngine.layers.getValue(second).let { listOf(it.startMs, it.durationMs) })
    }

    @Test
    fun splitLeavesTheIncomingTransitionOnTheFirstPartAndTheOutgoingOnTheSecond() {
        open("Frame split transitions", null, clip.copy(
            incomingTransitionId = "fade", incomingTransitionDurationMs = 400L,
            transitionId = "wipe", transitionDurationMs = 400L, isOutgoing = true
        ))
        select()
        rule.onNodeWithContentDescription("Next Keyframe").performClick()
        bar("Edit")
        bar("Split")
        val second = ids().single { it.startsWith("adj_a_split_") }
        // Reads the first argument of the last recorded call to each transition setter.
        fun transitions(id: String) = ShadowNativeEngine.layers.getValue(id).effects
            .let { listOf(it.getValue("setLayerIncomingTransitionParams")[0], it.getValue("setLayerTransitionParams")[0]) }
        // An empty id shows that the part has no transition on that side.
        assertEquals(listOf("fade", ""), transitions("adj_a"))
        assertEquals(listOf("", "wipe"), transitions(second))
    }

    @Test
    fun clipActionsOfTheBarCopyPasteDuplicateDeleteAndDeselect() {
        open("Frame actions", null, clip)
        select()
        bar("Edit")
        bar("Copy")
        assertEquals(listOf("adj_a"), ClipboardStore.copiedLayers.map { it.id })
        bar("Paste")
        bar("Duplicate")
        // Paste and Duplicate each add a layer, making three. Delete removes the selected one.
        assertEquals(3, ids().size)
        bar("Delete")
        assertEquals(2, ids().size)
        // Taps the first Clip A on the timeline. After Remove, the Delete below leaves the count
        // at 2.
        rule.onAllNodesWithText("Clip A", useUnmergedTree = true)[0].performClick()
        bar("Remove")
        bar("Delete")
        assertEquals(2, ids().size)
    }

    @Test
    fun nestPutsTheSelectionInACompositionAndUnnestTakesItOut() {
        open("Frame nest", null, clip)
        select()
        // Nest replaces Clip A on the timeline with Nested Comp 1.
        bar("Nest")
        rule.onNodeWithText("Clip A").assertDoesNotExist()
        rule.onNodeWithText("Nested Comp 1").assertExists()
        bar("Unnest")
        rule.onNodeWithText("Nested Comp 1").assertDoesNotExist()
        rule.onNodeWithText("Clip A").assertExists()
    }

    @Test
    fun compositionSettingsRenameAndResizeTheProject() {
        open("Frame comp")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Composition Settings").performClick()
        // The name, width and height fields are found by their current text and replaced.
        rule.onNode(hasSetTextAction() and hasText("Frame comp")).performTextReplacement("Renamed")
        rule.onNode(hasSetTextAction() and hasText("1920")).performTextReplacement("1280")
        rule.onNode(hasSetTextAction() and hasText("1080")).performTextReplacement("720")
        rule.onNodeWithText("Apply").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithText("Renamed")[0].assertExists()
        // The new size reaches the engine as 1280 by 720.
        assertEquals(listOf(1280, 720), ShadowNativeEngine.compositionSize.toList())
    }

    @Test
    fun aVideoRouteOpensWithALayerForItsClip() {
        val video = Uri.parse("content://clips.example/7")
        // Registers a 3000 ms duration for the uri, so the screen can read the clip's length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity.get(), video), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        // The uri is encoded because it is passed as a route argument.
        open("Frame video", Uri.encode(video.toString()))
        rule.waitUntil(5000) { ids().isNotEmpty() }
        // The route's clip becomes one engine layer, video_0, shown as Clip 1, with the registered
        // 3000 ms length.
        assertEquals(listOf("video_0"), ids())
        rule.onNodeWithText("Clip 1").assertExists()
        assertEquals(3000L, ShadowNativeEngine.layers.getValue("video_0").durationMs)
    }
}
