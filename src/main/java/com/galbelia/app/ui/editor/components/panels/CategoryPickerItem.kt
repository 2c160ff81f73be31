/*
 * Draws a small spacer and then a horizontal, clickable row of every filter category's name in
 * uppercase, as the content of a lazy list item. The selected category lives in the shared
 * MutableState passed in. Tapping a label writes that category into the state. The next
 * recomposition then colors the selected label with the accent color and the others gray.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings
import com.galbelia.app.filters.FilterCategory

internal class CategoryPickerItem(
    private val selectedCategory: MutableState<FilterCategory>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))

        // The row has a fixed 24dp height and 10sp text, which keeps it compact; labels that don't
        // fit the width scroll sideways.
        LazyRow(
            modifier = Modifier.fillMaxWidth().height(24.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Categories appear in the order FilterCategory.values() returns them, so the row
            // order follows the enum's declaration order.
            items(FilterCategory.values()) { cat ->
                val isSelected = selectedCategory.value == cat
                Text(
                    cat.displayName.uppercase(),
                    modifier = Modifier.clickable { selectedCategory.value = cat }.padding(vertical = 2.dp),
                    color = if (isSelected) AppSettings.accentColor else Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
