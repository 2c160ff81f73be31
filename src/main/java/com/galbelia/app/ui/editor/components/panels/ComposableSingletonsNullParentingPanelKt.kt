/*
 * Holds the null-parenting panel's fixed Compose content as singleton lambdas: a gray 18dp close
 * icon and four button bodies. The three-item RowScope bodies are meant as row children and lay
 * out an icon, a 4dp spacer and a label; the last two are a label alone. Each value is created
 * once with the object and is the same instance for every caller, so no content is rebuilt per
 * use.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$NullParentingPanelKt` {
    // Close icon
    val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
            tint = Color.Gray,
        )
    }

    // "Create Null" button content
    val lambda_2: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFFF5722),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Create Null",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    // "Disconnect All" button content
    val lambda_3: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.LinkOff,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFFF5252),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Disconnect All",
            color = Color(0xFFFF5252),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    // "Create Null Object" button label
    val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = "Create Null Object",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // "Disconnect" button label
    val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = "Disconnect",
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}
