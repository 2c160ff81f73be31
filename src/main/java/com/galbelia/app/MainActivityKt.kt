/*
 * Defines the root composable. It shows the splash screen until that screen's timeout callback
 * fires, then swaps to the navigation host. For as long as it stays composed, it turns app-wide
 * bus events into toasts.
 */
@file:JvmName("MainActivityKt")

package com.galbelia.app

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galbelia.app.ui.home.components.dialogs.GalbeLiaBus
import com.galbelia.app.ui.navigation.AppNavHost
import com.galbelia.app.ui.splash.SplashScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MainContent() {
    var isReady by remember { mutableStateOf(false) }
    // The app-wide bus's notifications (GalbeLiaBus.emitGlobal) show as toasts over any screen,
    // on the main thread whichever thread emitted them.
    val context = LocalContext.current
    // With Unit as its key, this effect starts once when MainContent enters composition and keeps
    // collecting until MainContent leaves it.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main) {
            // The toast shows "message" if present, otherwise "content"; if both are missing, the
            // null becomes the text "null".
            GalbeLiaBus.events.collect { (_, payload) ->
                Toast.makeText(context, (payload["message"] ?: payload["content"]).toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // isReady is remembered but not saved, so a recreated activity shows the splash again.
    if (!isReady) {
        SplashScreen(onTimeout = { isReady = true })
    } else {
        AppNavHost()
    }
}
