package com.galbelia.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A test of content set on a plain activity. After each test the last change settles and the activity
 * ends: work still queued on the main looper when a test ends would leave Compose's main dispatcher
 * waiting in the next test.
 */
abstract class ActivityComposeTest {
    @get:Rule val rule = createEmptyComposeRule()

    protected val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun close() {
        rule.waitForIdle()
        activity.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
