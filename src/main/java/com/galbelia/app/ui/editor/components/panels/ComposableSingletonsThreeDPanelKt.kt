/*
 * Holds fixed composable lambdas that draw the 3D panel's static text: a small gray arrow glyph, a
 * bold "Reset All" label and several uppercase section headers. Each lambda lives in a val of a
 * singleton object, so it is built once and the same instance can be passed on every
 * recomposition. All headers share one style: gray, bold, 9.5 sp, 0.8 sp letter spacing.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static labels and section headers shared by the 3D panel.
object `ComposableSingletons$ThreeDPanelKt` {
    /**
     * Has no receiver, so it fits any plain composable slot; at 10 sp the arrow is slightly larger
     * than the 9 sp and 9.5 sp labels.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            text = "▶",
            color = Color.Gray,
            fontSize = 10.sp,
        )
    }

    /**
     * The RowScope receiver means this content is composed inside a row-based slot.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reset All",
            color = Color.Gray,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * From here on, the LazyItemScope receiver makes each lambda lazy-list item content; headers
     * without a leading spacer, like this one, lambda_5 and lambda_10, sit flush against the item
     * above.
     */
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "3D XYZ ROTATION",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    /**
     * The 2 dp spacer adds a small gap above the header; lambda_6, lambda_7 and lambda_8 use the
     * same pattern.
     */
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        Text(
            text = "POSITION DEPTH Z",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    internal val lambda_5: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "CAMERA POSITION XYZ",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    internal val lambda_6: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        Text(
            text = "CAMERA ROTATION XYZ",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    internal val lambda_7: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        Text(
            text = "FIELD OF VIEW (FOV)",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    internal val lambda_8: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        Text(
            text = "DEPTH OF FIELD (DOF) BLUR",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    /**
     * Emits only the 2 dp spacer, so this item is a gap with no text.
     */
    internal val lambda_9: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
    }

    internal val lambda_10: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ADVANCED RENDERING & TRACKING",
            color = Color.Gray,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }
}
