/*
 * Shows a small grey eye icon for the password field: open when passwordVisible is true, crossed
 * out otherwise; it only reads the state, so flipping it happens elsewhere.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AuthPasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // A null contentDescription makes accessibility services treat the icon as decorative.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.Gray
    )
}
