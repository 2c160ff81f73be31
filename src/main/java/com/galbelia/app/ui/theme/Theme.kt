package com.galbelia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.galbelia.app.R
import com.galbelia.app.data.AppSettings

// Brand font of the app's titles and auth buttons.
val modernizFontFamily = FontFamily(Font(R.font.moderniz))

/**
 * The app is dark only. The accent colour and the OLED black background come from AppSettings, so
 * a change in the settings drawer recolours every screen at once.
 */
@Composable
fun GalbeLiaTheme(content: @Composable () -> Unit) {
    val background = if (AppSettings.isOledBlack) Color.Black else Color(0xFF0F0F14)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AppSettings.accentColor,
            secondary = AppSettings.accentColor,
            background = background,
            surface = if (AppSettings.isOledBlack) Color.Black else Color(0xFF1A1A22),
            onPrimary = Color.White,
            onBackground = Color.White,
            onSurface = Color.White
        ),
        content = content
    )
}
