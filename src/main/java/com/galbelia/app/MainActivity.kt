/*
 * Sets up the app's single activity. It turns on edge-to-edge drawing, initializes AppSettings,
 * ProjectStore and the native engine, and logs the engine's status. All of this runs before
 * setContent, which themes the window and hands it to MainContent.
 */
package com.galbelia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.galbelia.app.ui.theme.GalbeLiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
       
        // Initialize components
        try {
            // A failure in any of these four calls skips the calls after it and is only logged, so
            // setContent below still runs and the UI starts either way.
            com.galbelia.app.data.AppSettings.init(this)
            com.galbelia.app.data.ProjectStore.init(this)
            
            com.galbelia.app.native_.NativeEngine.initEngine()
            val status = com.galbelia.app.native_.NativeEngine.getEngineStatus()
            android.util.Log.i("After Motion", "Native Engine Status: $status")
        } catch (e: Exception) {
            android.util.Log.e("After Motion", "Failed to init native engine", e)
        }

        setContent {
            GalbeLiaTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainContent()
                }
            }
        }
    }
}
