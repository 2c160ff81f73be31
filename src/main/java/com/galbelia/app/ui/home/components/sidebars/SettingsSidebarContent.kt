package com.galbelia.app.ui.home.components.sidebars

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

// The accent choices, the app's default violet first
private val accentColors = listOf(
    "Violet" to Color(0xFF7C4DFF),
    "Blue" to Color(0xFF00B0FF),
    "Pink" to Color(0xFFFF4081),
    "Green" to Color(0xFF00E676),
    "Orange" to Color(0xFFFF9100)
)

/**
 * The right drawer: the settings AppSettings keeps (accent colour, OLED black, preview resolution,
 * target fps). Each change is saved at once through AppSettings.savePreferences.
 */
@Composable
fun SettingsSidebarContent(onClose: () -> Unit) {
    val context = LocalContext.current
    val accent = AppSettings.accentColor
    // Sets one setting and saves them all
    fun update(change: () -> Unit) {
        change()
        AppSettings.savePreferences(context)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        SidebarHeader("Settings", onClose)
        Spacer(modifier = Modifier.height(16.dp))

        SettingLabel("Accent Colour")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            accentColors.forEach { (name, color) ->
                val selected = color == accent
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(2.dp, if (selected) Color.White else Color.Transparent, CircleShape)
                        .clickable { update { AppSettings.accentColor = color } }
                        .semantics {
                            contentDescription = name
                            this.selected = selected
                        }
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("OLED Black", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Switch(
                checked = AppSettings.isOledBlack,
                onCheckedChange = { on -> update { AppSettings.isOledBlack = on } },
                modifier = Modifier.semantics { contentDescription = "OLED Black" },
                colors = SwitchDefaults.colors(checkedTrackColor = accent)
            )
        }
        Spacer(modifier = Modifier.height(20.dp))

        SettingLabel("Preview Resolution")
        OptionChips(listOf("360p", "720p", "1080p"), AppSettings.previewResolution) { res ->
            update { AppSettings.previewResolution = res }
        }
        Spacer(modifier = Modifier.height(20.dp))

        SettingLabel("Target FPS")
        OptionChips(listOf("24", "30", "60"), "${AppSettings.targetFps}") { fps ->
            update { AppSettings.targetFps = fps.toInt() }
        }
    }
}

@Composable
private fun SettingLabel(text: String) {
    Text(text, color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp))
}

// A row of equal chips, the chosen one in the accent colour
@Composable
private fun OptionChips(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            val isSelected = option == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) AppSettings.accentColor else Color(0xFF1E1E26))
                    .clickable { onSelect(option) }
                    .semantics { this.selected = isSelected },
                contentAlignment = Alignment.Center
            ) {
                Text(option, color = if (isSelected) Color.White else Color.Gray, fontSize = 12.sp)
            }
        }
    }
}
