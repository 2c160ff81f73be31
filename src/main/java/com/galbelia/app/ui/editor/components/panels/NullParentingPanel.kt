/*
 * Lays out the null parenting sheet from two lists the caller passes. All layers are filtered down
 * to the nulls by id prefix. The selected layers are filtered down to the layers that are not
 * nulls, which are what Connect and Disconnect All act on. Children are found per null by matching
 * parentLayerId. The panel holds no state of its own: every button reports ids through the
 * callbacks, and the caller must pass new lists for the panel to change.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Links layers to null objects. Each null of [layers] (ids starting with "null") is listed with the
 * layers linked to it: its Connect button links the selected layers, nulls aside, to it, and a
 * linked layer's Disconnect unlinks that layer. Disconnect All unlinks the selected layers. With no
 * null yet, only Create Null Object is offered.
 */
@Composable
fun NullParentingPanel(
    layers: List<TimelineLayer>,
    selectedLayers: List<TimelineLayer>,
    onCreateNull: () -> Unit,
    onConnectToNull: (Set<String>, String) -> Unit,
    onDisconnectFromNull: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val ui = `ComposableSingletons$NullParentingPanelKt`
    // Any id starting with "null" counts as a null object; the prefix is the only test.
    val nulls = layers.filter { it.id.startsWith("null") }
    // Selected nulls are left out, so Connect here never links a null to another null.
    val targetClips = selectedLayers.filter { !it.id.startsWith("null") }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Null Parenting", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp), content = ui.lambda_1)
        }
        // With nulls present, a text row offers the create callback and the disconnect-all action.
        // Without nulls, that row is replaced by the full-width button below.
        if (nulls.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onCreateNull, content = ui.lambda_2)
                // targetClips is taken from this composition, so the action works on the selection
                // as it stood when the panel last recomposed.
                TextButton(onClick = DisconnectAllFromNull(onDisconnectFromNull, targetClips), content = ui.lambda_3)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (nulls.isEmpty()) {
            Button(
                onClick = onCreateNull,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5722)),
                content = ui.lambda_4
            )
        }
        // The Connect label is built once from targetClips and shared by every null row.
        val connectContent = ConnectButtonContent(targetClips)
        nulls.forEach { nullLayer ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(nullLayer.name, color = Color(0xFFFF5722), fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Each row's handler is bound to its own null and to the same filtered selection.
                Button(
                    onClick = ConnectAllToNull(onConnectToNull, targetClips, nullLayer),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A35))
                ) { with(connectContent) { invoke() } }
            }
            // Children are listed by parentLayerId, scanning all layers once per null, so a layer
            // whose parent is not among the nulls appears under no row.
            layers.filter { it.parentLayerId == nullLayer.id }.forEach { child ->
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(child.name, color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Disconnect passes a set holding only this child's id to the same callback
                    // that Disconnect All uses for the selection.
                    TextButton(onClick = { onDisconnectFromNull(setOf(child.id)) }, content = ui.lambda_5)
                }
            }
        }
    }
}
