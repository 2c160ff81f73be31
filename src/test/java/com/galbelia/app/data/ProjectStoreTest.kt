/*
 * Checks that the project store survives a restart by going through a real projects.json in the
 * app's files directory. Each test first calls restart. It then uses the store's add, duplicate,
 * rename, delete and save calls, and reads the result from memory, from the saved file or from its
 * backup. The store is one shared object, so user projects left by an earlier test stay in its
 * list until restart removes them.
 */
package com.galbelia.app.data

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProjectStoreTest {
    // Runs the main-thread work that the state writes scheduled (Compose's snapshot notices):
    // dropped half-done at the test's end, it would leave later tests' activities never idle.
    @After
    fun settle() = ShadowLooper.idleMainLooper()


    /** What a new start of the app does: the store reads projects.json again. */
    private fun restart(context: Context) {
        // Only user projects are dropped, and templates stay in the list. Anything the next init
        // brings back must therefore have come from the file.
        ProjectStore.projects.removeIf { !it.isTemplate }
        // Clears the private isInitialized flag by reflection, so that the init call below loads
        // again as it would on a fresh start.
        ProjectStore.javaClass.getDeclaredField("isInitialized").apply { isAccessible = true }.set(ProjectStore, false)
        ProjectStore.init(context)
    }

    @Test
    fun savedProjectWithKeyframesLoadsBackAfterRestart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        restart(context)
        // The second keyframe carries all four Bezier control points, so the round trip also
        // covers the ease data, not just time and value.
        val fade = listOf(Keyframe(0L, 100f), Keyframe(1500L, 0f, cp1x = 0.1f, cp1y = 0.2f, cp2x = 0.8f, cp2y = 0.9f))
        val clip = TimelineLayer(
            id = "clip1", name = "Beach", color = Color.Red, durationMs = 4000L, startTimeMs = 500L,
            uri = "content://media/1", keyframes = mapOf("opacity" to fade), trackIndex = 2
        )
        ProjectStore.addOrUpdateProject("Holiday", "9:16", "0:04", videoUri = "content://media/1", layers = listOf(clip), cameraPosZ = 750f)
        // Writes to disk now, so the restart below reads what this test stored.
        ProjectStore.saveProjectsToDiskImmediate()

        // After this call the project can only come from projects.json, because restart removed it
        // from memory.
        restart(context)

        val loaded = ProjectStore.projects.first { it.name == "Holiday" }
        assertEquals(false, loaded.isTemplate)
        assertEquals("9:16", loaded.ratio)
        assertEquals(750f, loaded.cameraPosZ)
        val layer = loaded.layers.single()
        // The whole layer is compared with its color swapped for the loaded one, and the color is
        // checked on its own below. A failure therefore shows which of the two went wrong.
        assertEquals(clip.copy(color = layer.color), layer)
        assertEquals(Color.Red, layer.color)
        assertEquals(fade, layer.keyframes["opacity"])
    }

    @Test
    fun templatesAreNotWrittenAndRenameDuplicateDeleteAreSaved() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        restart(context)
        // Two duplicates of Trip are made. Going by the expected names, they are "Trip Copy" and
        // "Trip Copy 1".
        ProjectStore.addOrUpdateProject("Trip", "16:9", "0:10")
        ProjectStore.duplicateProject("Trip")
        ProjectStore.duplicateProject("Trip")
        // The lower-case "trip" and the upper-case "TRIP COPY" below still match. The expected
        // result needs both lookups to ignore case.
        ProjectStore.renameProject("trip", "Journey")
        ProjectStore.deleteProject("TRIP COPY")
        ProjectStore.saveProjectsToDiskImmediate()

        // The file holds only Journey and Trip Copy 1, in that order, and no template.
        val saved = org.json.JSONArray(java.io.File(context.filesDir, "projects.json").readText())
        val names = (0 until saved.length()).map { saved.getJSONObject(it).getString("name") }
        assertEquals(listOf("Journey", "Trip Copy 1"), names)
    }

    @Test
    fun anUntitledProjectAfterADeletionTakesAFreeNumber() {
        restart(ApplicationProvider.getApplicationContext())
        // Going by the expected names, the two blank names become Untitled Project 5 and 6. After
        // 5 is deleted, the next blank name gets 7, not the freed 5. The list shows the newest
        // project first.
        repeat(2) { ProjectStore.addOrUpdateProject("", "16:9", "0:10") }
        ProjectStore.deleteProject("Untitled Project 5")
        ProjectStore.addOrUpdateProject("", "9:16", "0:05")
        assertEquals(listOf("Untitled Project 7", "Untitled Project 6"), ProjectStore.projects.filter { !it.isTemplate }.map { it.name })
    }

    @Test
    fun anUnreadableProjectsFileIsKeptAsideFromTheNextSave() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A write cut off inside a layer.
        val truncated = """[{"name":"Trip","ratio":"16:9","duration":"0:10","timeAgo":"now","layers":[{"id":"""
        // The broken file is in place before restart, so init reads it.
        java.io.File(context.filesDir, "projects.json").writeText(truncated)
        restart(context)
        ProjectStore.addOrUpdateProject("Holiday", "9:16", "0:04")
        ProjectStore.saveProjectsToDiskImmediate()
        // The unreadable file is kept byte for byte as projects.json.bak, so saving Holiday does
        // not overwrite the only copy of its contents.
        assertEquals(truncated, java.io.File(context.filesDir, "projects.json.bak").readText())
    }
}
