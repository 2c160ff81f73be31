package com.galbelia.app.ui.home.components.sidebars

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * The left drawer: the user card from AppSettings, and log in / sign up for a guest or log out for
 * a signed-in user. onShowAuth gets the tab the auth dialog opens on, "login" or "signup".
 */
@Composable
fun UserSidebarContent(
    loggedIn: Boolean,
    onLoggedInChange: (Boolean) -> Unit,
    onShowAuth: (String) -> Unit,
    onClose: () -> Unit
) {
    val accent = AppSettings.accentColor
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        SidebarHeader("Account", onClose)
        Spacer(modifier = Modifier.height(20.dp))

        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.2f))
                .border(1.dp, accent.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(AppSettings.userInitials, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(AppSettings.userName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            text = if (loggedIn) AppSettings.userEmail else "Not signed in",
            color = Color.Gray,
            fontSize = 11.sp
        )
        Spacer(modifier = Modifier.height(24.dp))

        if (loggedIn) {
            OutlinedButton(
                onClick = { onLoggedInChange(false) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("Log Out", color = Color(0xFFFF5252))
            }
        } else {
            Button(
                onClick = { onShowAuth("login") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                Text("Log In", fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = { onShowAuth("signup") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("Sign Up", color = Color.White)
            }
        }
    }
}

// Drawer title with its close button; the button is named after the drawer
@Composable
internal fun SidebarHeader(title: String, onClose: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Close $title", tint = Color.Gray)
        }
    }
}
