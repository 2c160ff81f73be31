package com.galbelia.app.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.galbelia.app.R
import kotlinx.coroutines.delay

/**
 * The logo and word-mark for two seconds, then onTimeout. While the terms are open the timer
 * waits, and it starts over when they are closed.
 */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    var showTerms by remember { mutableStateOf(false) }

    LaunchedEffect(showTerms) {
        if (!showTerms) {
            delay(2000)
            onTimeout()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Image(painterResource(R.drawable.ic_splash_logo), contentDescription = "Logo", modifier = Modifier.size(96.dp))
            Image(painterResource(R.drawable.only_text), contentDescription = "GalbeLia", modifier = Modifier.width(160.dp))
        }
        TextButton(
            onClick = { showTerms = true },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
        ) {
            Text("Terms & Conditions", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.Gray)
        }
    }

    if (showTerms) {
        Dialog(onDismissRequest = { showTerms = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.8f),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF1A1A22)
            ) {
                Column { TermsDialogCard(onDismiss = { showTerms = false }) }
            }
        }
    }
}
