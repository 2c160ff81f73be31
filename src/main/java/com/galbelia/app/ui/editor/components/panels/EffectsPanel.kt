/*
 * Builds the effects library sheet as a column of fixed height, holding a header row and a lazy
 * list of two items: the category tabs and the cards of the active category. The active category
 * lives in one remembered state that starts at the first of effectCategories. That state is passed
 * to both list items, so a tab choice changes which cards show. EffectPreviewCard is also used by
 * the effect picker dialog, and its swatch colour is derived from the category that
 * effectCategoryOf gives for the label.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The effects library: a header with back and reset, the category tabs, and the cards of the
 * active category. A tap on an implemented effect's card previews it and hands it on to be added.
 */
@Composable
fun EffectsPanel(
    onDismiss: () -> Unit,
    onReset: () -> Unit,
    onPreviewEffect: (String) -> Unit,
    onEffectClicked: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // This state has no key, so the chosen tab survives recomposition but returns to the first
    // category when the panel leaves composition. effectCategories must not be empty, or first()
    // throws.
    val activeTab = remember { mutableStateOf(effectCategories.first()) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Dismiss and reset sit at the two ends of the header, and the title takes the width
            // between them through weight(1f).
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp), content = `ComposableSingletons$EffectsPanelKt`.lambda_1)
            Text("Effects", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onReset, modifier = Modifier.size(28.dp), content = `ComposableSingletons$EffectsPanelKt`.lambda_2)
        }
        // The tabs and the cards are two items of one LazyColumn, so they scroll together inside
        // the 280 dp sheet.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { with(EffectsTabsItem(activeTab)) { invoke() } }
            item { with(EffectsCategoryItem(onPreviewEffect, onEffectClicked, activeTab)) { Content() } }
        }
    }
}

/**
 * A library card: a plain swatch in its category's colour stands for the effect's preview, with
 * the effect's name below.
 */
@Composable
fun EffectPreviewCard(label: String, onClick: () -> Unit) {
    // Each step of the category's index turns the hue by 45 degrees, so index 2 gives 90. A
    // category that is not found gives -1, which is clamped to 0, so it shares the first
    // category's colour.
    val hue = effectCategories.indexOf(effectCategoryOf(label)).coerceAtLeast(0) * 45f
    Column(
        modifier = Modifier.width(76.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(76.dp, 48.dp)
                .background(Color.hsv(hue, 0.45f, 0.55f), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF38384E), RoundedCornerShape(6.dp))
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The name wraps to at most two lines within the 76 dp width of the card.
        Text(label, color = Color.LightGray, fontSize = 9.5.sp, maxLines = 2, textAlign = TextAlign.Center)
    }
}
