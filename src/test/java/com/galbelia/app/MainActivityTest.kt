/*
 * Walks MainActivity from its splash through Home into a project's editor and back, checking each
 * screen by a text or content description it shows.
 */
package com.galbelia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToHomeAndAProjectOpensTheEditorUntilBack() {
        rule.onNodeWithText("Terms & Conditions").assertIsDisplayed()
        // Moves the test clock 2.5 s ahead so the splash's timed work runs before Continue is
        // looked for.
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Got it").performClick()
        rule.onNodeWithText("Terms & Conditions").assertDoesNotExist()

        rule.onNodeWithText("Cinematic Vlog").performClick()
        rule.onNodeWithContentDescription("Undo").assertIsDisplayed()
        // Indexed, since the project's name may match more than one node here, which
        // onNodeWithText would reject.
        rule.onAllNodesWithText("Cinematic Vlog")[0].assertIsDisplayed()

        rule.onNodeWithContentDescription("Back").performClick()
        // Undo exists only in the editor, so its absence shows that Back closed it.
        rule.onNodeWithContentDescription("Undo").assertDoesNotExist()
        rule.onNodeWithText("New Project").assertIsDisplayed()
    }
}
