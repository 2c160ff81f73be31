/*
 * Robolectric tests that drive the account drawer's sign-up and log-in dialogs against a local
 * SignInServer, then check the session AppSettings keeps. Setup points
 * ServiceHosts.signInServerUrl at that server, then dismisses the two announcement dialogs. fill
 * and submit only touch fields and buttons inside the open dialog. The server answers on another
 * thread, so waitFor polls in real time until the dialog closes or an error appears, and the
 * server is closed after each test.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galbelia.app.MainActivity
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ServiceHosts
import com.galbelia.stubs.SignInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and port.
     */
    private val server = SignInServer()

    @Before
    fun homeAgainstTheStandIn() {
        // The URL must be set before any request is sent. The two clicks below rely on both
        // announcements showing, since these tests do not set AppSettings' hide flags.
        ServiceHosts.signInServerUrl = server.url
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Got it").performClick()
    }

    @After
    fun close() = server.close()

    /**
     * The i-th value goes to the i-th editable field of the dialog. For sign-up that is name,
     * email, password and confirmation.
     */
    private fun fill(vararg values: String) = values.forEachIndexed { i, value ->
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i].performTextReplacement(value)
    }

    /**
     * Matching Role.Button keeps a heading or other text with the same label from taking the
     * click.
     */
    private fun submit(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()) and
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()

    // The stand-in answers on another thread: sleep in real time between polls, outside any frame,
    // then run what reached the main looper and let Compose settle, as the host does.
    private fun waitFor(done: () -> Boolean) {
        // Bounds the loop at 5000 ms of wall-clock time. check throws IllegalStateException with
        // the message if done() is still false by then.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer from the sign-in stand-in" }
            Thread.sleep(20)
            // Runs what the server's reply posted to the main looper, then waitForIdle lets
            // Compose apply it before done() is checked again.
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
        }
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The dialog closes once the answer is handled: the session saved and the notices sent.
    private fun waitForTheDialogToClose() = waitFor { AppSettings.isLoggedIn && rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    @Test
    fun signUpWithItsChecksThenLogOutAndLogInWhereAWrongPasswordIsRefused() {
        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Sign Up").performClick()
        // The checks show up without any request, in order: empty fields, then the mismatched
        // confirmation, then "cobol", whose 5 characters fall under the 6 required.
        submit("Sign Up")
        rule.onNodeWithText("Please fill in all fields").assertExists()
        fill("Grace Hopper", "grace@example.org", "cobol", "cobal")
        submit("Sign Up")
        rule.onNodeWithText("Passwords do not match").assertExists()
        fill("Grace Hopper", "grace@example.org", "cobol", "cobol")
        submit("Sign Up")
        rule.onNodeWithText("Password must be at least 6 characters.").assertExists()
        fill("Grace Hopper", "grace@example.org", "cobol59", "cobol59")
        submit("Sign Up")
        waitForTheDialogToClose()

        // The session is AppSettings': Home shows the initials, the drawer the user, a toast the bus's notice.
        assertEquals("Welcome to SampleApp, Grace Hopper!", ShadowToast.getTextOfLatestToast())
        // GH are the initials of the name given at sign-up. onFirst is used because more than one
        // node may show them.
        rule.onAllNodesWithText("GH").onFirst().performClick()
        rule.onNodeWithText("grace@example.org").assertExists()
        rule.onNodeWithText("Log Out").performClick()
        assertFalse(AppSettings.isLoggedIn)
        rule.onNodeWithText("Not signed in").assertExists()

        rule.onNodeWithText("Log In").performClick()
        fill("grace@example.org", "cobol60")
        submit("Log In")
        // The wrong password is refused by the server, so the error is awaited rather than
        // asserted at once.
        waitForText("Invalid email or password")
        fill("grace@example.org", "cobol59")
        submit("Log In")
        waitForTheDialogToClose()
        assertEquals("You have successfully logged in!", ShadowToast.getTextOfLatestToast())
        // Log-in takes only email and password, so the name here must come back from the account
        // created at sign-up.
        assertEquals("Grace Hopper" to "grace@example.org", AppSettings.userName to AppSettings.userEmail)
    }
}
