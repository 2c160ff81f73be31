/*
 * Draws the pop-up menu for one effect as a fixed-width dark card holding a column of text rows.
 * EffectControlsPanelSurfaceContent only supplies the card and passes every parameter unchanged to
 * EffectControlsPanelSurfaceMenu. That function lays out the rows. Each row first closes the menu
 * through showMenu. Then it either hands the effect index to its callback or, for Details, stores
 * the index in detailsDialogEffectIndex.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Extracted from EffectControlsPanel.kt.
 */
@Composable
internal fun EffectControlsPanelSurfaceContent(
    index: kotlin.Int,
    onResetEffectDefaults: (Int) -> Unit,
    onDuplicateEffect: (Int) -> Unit,
    onCopyEffect: (Int) -> Unit,
    copiedEffectName: String,
    effectName: String,
    onPasteEffectSettings: (Int) -> Unit,
    onRemoveEffect: (Int) -> Unit,
    showMenu: MutableState<kotlin.Boolean>,
    detailsDialogEffectIndex: MutableState<kotlin.Int?>,
) {
    // The 8 dp rounded shape appears in both the border and the Surface shape so the outline
    // follows the clipped corners. With tonal elevation at zero, only the 8 dp shadow lifts the
    // card.
    Surface(
        modifier = Modifier
            .width(180.dp)
            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFF1E1E26),
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
    ) {
        EffectControlsPanelSurfaceMenu(
            index,
            onResetEffectDefaults,
            onDuplicateEffect,
            onCopyEffect,
            copiedEffectName,
            effectName,
            onPasteEffectSettings,
            onRemoveEffect,
            showMenu,
            detailsDialogEffectIndex,
        )
    }
}

/**
 * The rows of one effect's menu.
 */
@Composable
internal fun EffectControlsPanelSurfaceMenu(
    index: Int,
    onResetEffectDefaults: (Int) -> Unit,
    onDuplicateEffect: (Int) -> Unit,
    onCopyEffect: (Int) -> Unit,
    copiedEffectName: String,
    effectName: String,
    onPasteEffectSettings: (Int) -> Unit,
    onRemoveEffect: (Int) -> Unit,
    showMenu: MutableState<Boolean>,
    detailsDialogEffectIndex: MutableState<Int?>,
) {
    // White becomes the content colour for every Text below, since none of them sets its own
    // colour.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each row sets showMenu to false before running its action, so the menu is closed
            // whatever the action does next.
            Text("Reset", modifier = Modifier.clickable { showMenu.value = false; onResetEffectDefaults(index) })
            Text("Duplicate", modifier = Modifier.clickable { showMenu.value = false; onDuplicateEffect(index) })
            Text("Copy", modifier = Modifier.clickable { showMenu.value = false; onCopyEffect(index) })
            // This is an exact, case-sensitive name match, so settings copied from an effect with
            // a different name are never offered for pasting here.
            if (copiedEffectName == effectName) {
                Text("Paste", modifier = Modifier.clickable { showMenu.value = false; onPasteEffectSettings(index) })
            }
            // Details calls no callback. It only writes this index into the shared state, for
            // whoever reads detailsDialogEffectIndex.
            Text("Details", modifier = Modifier.clickable { showMenu.value = false; detailsDialogEffectIndex.value = index })
            Text("Remove", modifier = Modifier.clickable { showMenu.value = false; onRemoveEffect(index) })
        }
    }
}
