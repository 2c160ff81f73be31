package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lambda_N names break the property-naming rule, hence the suppression. lambda_2 takes
 * RowScope as receiver so it can fill a Material3 button's content slot. Each lambda is created
 * once and reused.
 */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$FilterAdjustmentsPanelKt` {
    // Back arrow icon
    val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    // "Reset All" button label
    val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reset All",
            color = Color.Gray,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
