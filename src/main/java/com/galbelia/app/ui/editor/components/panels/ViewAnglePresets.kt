/*
 * Shows a header and a horizontally scrolling row of view presets. The presets write an orbit
 * rotation pair and the active view name into the caller's MutableState objects. A chip looks
 * selected only while activeViewName equals its label, so picking another preset moves the
 * highlight.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ViewAnglePresets(activeViewName: MutableState<String>, orbitRotX: MutableState<Float>, orbitRotY: MutableState<Float>) {
    Text("VIEW ANGLE PRESETS", fontSize = 9.5.sp, fontWeight = FontWeight.Bold, color = Color.Gray, letterSpacing = 0.8.sp)
    Spacer(Modifier.height(3.dp))
    LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        item { 
            // ViewPresetOne and ViewPresetTwo receive the same three state holders as the text
            // chips below, in X, Y, name order.
            ViewPresetOne(orbitRotX, orbitRotY, activeViewName)
        }
        item { 
            ViewPresetTwo(orbitRotX, orbitRotY, activeViewName)
        }
        // The two numbers go to updateOrbit as the X then Y orbit angles. The label is passed both
        // as the new active name and as the key for the chip's selected check.
        item { NormalTextPresetChip("Camera View 2", activeViewName.value == "Camera View 2") { updateOrbit(orbitRotX, orbitRotY, activeViewName, 35f, 45f, "Camera View 2") } }
        item { NormalTextPresetChip("Top View", activeViewName.value == "Top View") { updateOrbit(orbitRotX, orbitRotY, activeViewName, 89f, 0f, "Top View") } }
        // Left View keeps X at 0 and sets Y to -90, while Top View sets X to 89 and leaves Y at 0.
        item { NormalTextPresetChip("Left View", activeViewName.value == "Left View") { updateOrbit(orbitRotX, orbitRotY, activeViewName, 0f, -90f, "Left View") } }
    }
    Spacer(Modifier.height(4.dp))
}
