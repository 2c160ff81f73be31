/*
 * Robolectric UI tests that drive MainActivity through Compose test APIs, then check both what
 * Home shows and what the ProjectStore and AppSettings singletons hold afterwards. Those
 * singletons live for the whole process, so freshStart resets them before each test. Each test
 * seeds any projects it needs through ProjectStore, then calls openHome, which moves the main
 * clock past the splash. restart clears the cached settings and recreates the activity, so a test
 * can check what was actually persisted.
 */
package com.galbelia.app.ui.home

import android.Manifest
import android.content.ContentValues
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.galbelia.app.MainActivity
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.MediaStoreHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /** A new start of the app: its singletons forget the last test's application and projects. */
    private val freshStart = object : ExternalResource() {
        // Reset happens here rather than in an @Before because the compose rule launches
        // MainActivity before @Before runs, and the activity would read the previous test's state.
        override fun before() {
            forgetSettings()
            // Only non-template entries are dropped. Otherwise a Trip from an earlier test would
            // make onNodeWithText("Trip") match two cards and fail.
            ProjectStore.projects.removeIf { !it.isTemplate }
            // Clears the private flag by reflection so ProjectStore initializes again for the new
            // activity. If the field is renamed, this throws NoSuchFieldException and every test
            // fails in setup.
            ProjectStore.javaClass.getDeclaredField("isInitialized").apply { isAccessible = true }.set(ProjectStore, false)
            // No composition runs yet to hand the list's change on; unsent, it keeps Compose busy.
            Snapshot.sendApplyNotifications()
        }
    }
    /**
     * Launches MainActivity, and openHome and restart step its main clock by hand.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters: freshStart is the outer rule, so its before() runs ahead of the activity
     * launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshStart).around(rule)

    /** Past the splash to Home; the announcements are hidden unless the test is about them. */
    private fun openHome(announcements: Boolean = false) {
        // Both flags are set before the clock moves past the splash, so neither announcement
        // dialog appears over Home; only the announcements test passes true.
        if (!announcements) {
            AppSettings.hideThankYouDialog = true
            AppSettings.hideChangelogDialog = true
        }
        rule.mainClock.advanceTimeBy(2500)
    }

    /** AppSettings opens the preferences again at its next init, from the running application. */
    private fun forgetSettings() =
        AppSettings.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(AppSettings, null)

    /** Like a new process: AppSettings reloads from what was saved, and the start runs again. */
    private fun restart() {
        // Without dropping the cached prefs, AppSettings would keep its in-memory values and a
        // restart would prove nothing about what was stored.
        forgetSettings()
        // recreate rebuilds the activity in the same process, so ProjectStore's list carries over
        // and only the settings are read again.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(2500)
    }

    /**
     * Expects exactly one card with this name, since onNodeWithContentDescription fails on zero
     * matches or on several.
     */
    private fun projectMenu(name: String, action: String) {
        rule.onNodeWithContentDescription("Options for $name").performClick()
        rule.onNodeWithText(action).performClick()
    }

    @Test
    fun tappingAProjectOpensItInTheEditor() {
        openHome()
        // Travel Reel is not added here, so it must already be on Home after freshStart. It may
        // sit below the visible part of the list, hence the scroll before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Travel Reel"))
        rule.onNodeWithText("Travel Reel").performClick()
        rule.onNodeWithContentDescription("Undo").assertIsDisplayed()
        rule.onAllNodesWithText("Travel Reel")[0].assertIsDisplayed()
    }

    @Test
    fun aProjectWithAPlusInItsNameOpensWithItsLayers() {
        // The '+' checks that the name reaches the editor unchanged, together with the layer list
        // it was saved with.
        ProjectStore.addOrUpdateProject("Q+A", "16:9", "0:04", layers = listOf(TimelineLayer("adj_q", "Interview", Color.Red, 4000L)))
        openHome()
        rule.onNodeWithText("Q+A").performClick()
        rule.onNodeWithContentDescription("Undo").assertIsDisplayed()
        rule.onAllNodesWithText("Q+A")[0].assertIsDisplayed()
        // useUnmergedTree finds the layer label even where its text is merged into a parent node's
        // semantics.
        rule.onNodeWithText("Interview", useUnmergedTree = true).assertExists()
    }

    @Test
    fun newProjectGoesThroughTheDialogAndThePickedMediaToTheEditor() {
        // MediaStoreHost answers each collection with its own rows. The grants are needed because
        // its query returns nothing for a media kind the app may not read.
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val resolver = rule.activity.contentResolver
        val clip = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4")
            // 65 000 ms is the length the picker must show as 1:05 (65 s = 1 min 5 s).
            put(MediaStore.Video.VideoColumns.DURATION, 65_000L)
        })
        val photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg")
        })
        openHome()

        rule.onNodeWithText("New Project").performClick()
        // Two spaces must leave Create disabled, so a name made only of blanks counts as empty.
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNodeWithText("Create").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("My Film")
        rule.onNodeWithText("9:16").performClick()
        // 1080p is the dialog's current value and 720p an item of the dropdown it opens, so the
        // ancestor matchers tell the dialog field from the popup entry.
        rule.onNode(hasText("1080p") and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("720p") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("Create").performClick()

        // The picker loads media after the dialog closes, so the test polls until photo.jpg's node
        // exists before checking the clip's duration.
        rule.waitUntil { rule.onAllNodesWithContentDescription("photo.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1:05").assertIsDisplayed()
        rule.onNodeWithContentDescription("photo.jpg").performClick()
        rule.onNodeWithContentDescription("clip.mp4").performClick()
        rule.onNodeWithText("Import (2)").performClick()

        rule.onAllNodesWithText("My Film")[0].assertIsDisplayed()
        // The project is read only after Back, so the checks cover what leaving the editor stored.
        rule.onNodeWithContentDescription("Back").performClick()
        val saved = ProjectStore.projects.first { it.name == "My Film" }
        assertEquals("9:16", saved.ratio)
        // The Uris are joined with ';' in pick order. The clip was inserted first (_ID 1) and the
        // photo second (_ID 2), so this reads ".../images/media/2;.../video/media/1".
        assertEquals("$photo;$clip", saved.videoUri)
    }

    @Test
    fun renameRefusesABlankNameAndRenamesTheProject() {
        ProjectStore.addOrUpdateProject("Trip", "16:9", "0:10")
        openHome()
        projectMenu("Trip", "Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        // A blank name keeps the dialog open, which the next assertion shows by finding its Rename
        // button again.
        rule.onNodeWithText("Rename").performClick()
        rule.onNodeWithText("Rename").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextReplacement("Journey")
        rule.onNodeWithText("Rename").performClick()
        rule.onNodeWithText("Journey").assertIsDisplayed()
        // Trip being gone proves Journey replaced it rather than being added beside it.
        rule.onNodeWithText("Trip").assertDoesNotExist()
    }

    @Test
    fun deleteAsksThenRemovesTheProject() {
        ProjectStore.addOrUpdateProject("Trip", "16:9", "0:10")
        openHome()
        projectMenu("Trip", "Delete")
        rule.onNodeWithText("Are you sure you want to delete 'Trip'?").assertIsDisplayed()
        // Only the confirm button is left to match here, because the menu closed after its Delete
        // was chosen.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Trip").assertDoesNotExist()
    }

    @Test
    fun duplicateAddsANamedCopyBelowTheSource() {
        ProjectStore.addOrUpdateProject("Trip", "16:9", "0:10")
        openHome()
        projectMenu("Trip", "Duplicate")
        // The first duplicate is named Trip Copy and the second Trip Copy 1. Each copy is inserted
        // right under the source, so the newer copy ends up between Trip and the older one.
        projectMenu("Trip", "Duplicate")
        rule.onNodeWithText("Trip Copy 1").assertIsDisplayed()
        // The scroll proves the older copy is still in the list even when it is off screen.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Trip Copy"))
        assertEquals(listOf("Trip", "Trip Copy 1", "Trip Copy"), ProjectStore.projects.take(3).map { it.name })
    }

    @Test
    fun userDrawerShowsTheGuestAndOpensSignUp() {
        openHome()
        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Not signed in").assertIsDisplayed()
        // Sign Up can appear in the drawer and in a dialog, so the matcher takes the one outside
        // any dialog.
        rule.onNode(hasText("Sign Up") and !hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Full Name").assertIsDisplayed()
    }

    @Test
    fun settingsDrawerSavesEachSettingAcrossARestart() {
        openHome()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithContentDescription("Pink").performClick()
        rule.onNodeWithContentDescription("OLED Black").performClick()
        rule.onNodeWithText("720p").performClick()
        rule.onNodeWithText("60").performClick()
        rule.onNodeWithContentDescription("Close Settings").performClick()
        restart()
        // Pink must come back as 0xFFFF4081. 720p and 60 are the values tapped in the drawer, all
        // four read again after restart.
        assertEquals(
            listOf(Color(0xFFFF4081), true, "720p", 60),
            listOf(AppSettings.accentColor, AppSettings.isOledBlack, AppSettings.previewResolution, AppSettings.targetFps)
        )
    }

    @Test
    fun announcementsHiddenWithDontShowAgainStayHiddenAfterARestart() {
        // The two announcements show one after the other: Continue on Thank You! brings up What's
        // New, and each has its Don't show again ticked before it is dismissed.
        openHome(announcements = true)
        rule.onNodeWithText("Thank You!").assertIsDisplayed()
        rule.onNodeWithText("Don't show again").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("What's New").assertIsDisplayed()
        rule.onNodeWithText("Don't show again").performClick()
        rule.onNodeWithText("Got it").performClick()
        restart()
        // Finding New Project shows that Home is reached with neither dialog in front of it.
        rule.onNodeWithText("New Project").assertIsDisplayed()
        rule.onNodeWithText("Thank You!").assertDoesNotExist()
        rule.onNodeWithText("What's New").assertDoesNotExist()
    }
}
