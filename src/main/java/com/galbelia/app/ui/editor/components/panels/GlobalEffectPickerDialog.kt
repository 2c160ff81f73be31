/*
 * Builds an effect picker dialog that composes nothing while visible is false. The chosen category
 * is held by the caller and passed in. A chip tap only reports the new category through
 * onCategoryChange, so the caller must pass it back for the chips and the grid to follow. The grid
 * lists names from effectsForCategory, and each card is an EffectPreviewCard.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Picks an effect to add: category chips ("All" first) over the cards of the chosen category.
 * Picking a card hands its category and name on and closes the picker.
 */
@Composable
fun GlobalEffectPickerDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onAddEffect: (category: String, effectName: String) -> Unit,
    selectedCategory: String,
    onCategoryChange: (String) -> Unit
) {
    // Returning early composes no Dialog, which takes it off the screen.
    if (!visible) return
    // For All, the names of every category are joined in category order and repeats are dropped,
    // so an effect listed under two categories appears once, at its first place.
    val names = if (selectedCategory == "All") effectCategories.flatMap(::effectsForCategory).distinct()
    else effectsForCategory(selectedCategory)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1D1D1D), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF3E3E3E), RoundedCornerShape(6.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // All is prepended to the chips as a filter value only; it is not one of
                // effectCategories.
                items(listOf("All") + effectCategories) { cat ->
                    val isSelected = cat == selectedCategory
                    Text(
                        cat,
                        color = if (isSelected) Color(0xFF00BFFF) else Color(0xFFAAAAAA),
                        fontSize = 10.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        modifier = Modifier
                            .background(if (isSelected) Color(0xFF2B2B2B) else Color.Transparent, RoundedCornerShape(3.dp))
                            .clickable { onCategoryChange(cat) }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
            // Adaptive columns fit as many 80 dp cells as the width allows, and the 360 dp height
            // cap keeps a long list scrolling inside the dialog.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(80.dp),
                modifier = Modifier.heightIn(max = 360.dp),
                contentPadding = PaddingValues(2.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The category handed on comes from effectCategoryOf(name), not from the chip, so
                // an effect picked under All still reports its own category. onAddEffect runs
                // before onDismiss.
                items(names) { name ->
                    EffectPreviewCard(label = name, onClick = {
                        onAddEffect(effectCategoryOf(name), name)
                        onDismiss()
                    })
                }
            }
        }
    }
}
