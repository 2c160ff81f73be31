@file:JvmName("MainActivityKt")

package com.galbelia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galbelia.app.ui.navigation.AppNavHost
import com.galbelia.app.ui.splash.SplashScreen

@Composable
fun MainContent() {
    // The splash stays until onTimeout fires. Because isReady uses remember, it resets and the
    // splash shows again whenever this composition is recreated.
    var isReady by remember { mutableStateOf(false) }
    
    if (!isReady) {
        SplashScreen(onTimeout = { isReady = true })
    } else {
        AppNavHost()
    }
}
