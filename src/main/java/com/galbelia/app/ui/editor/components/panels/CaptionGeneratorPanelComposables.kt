/*
 * Defines five stateless composables, each drawing one fixed icon or text label in white, gray or
 * the accent color. The four RowScope extensions can only be called inside a Row-style scope,
 * though none of them uses that scope.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

@Composable
internal fun CaptionGeneratorPanelLambda1() {
    // The second argument is the content description read by accessibility services, so the close
    // icon is announced rather than ignored.
    Icon(Icons.Default.Close, "Close", tint = Color.White)
}

@Composable
internal fun RowScope.CaptionGeneratorPanelLambda2() {
    Text(
        "Generate Captions",
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    )
}

@Composable
internal fun RowScope.CaptionGeneratorPanelLambda3() {
    // Reads AppSettings.accentColor on composition, so this label follows the configured accent
    // instead of a fixed color.
    Text(
        "View Captions",
        color = AppSettings.accentColor,
        fontSize = 15.sp
    )
}

@Composable
internal fun RowScope.CaptionGeneratorPanelLambda4() {
    Text(
        "Cancel",
        color = Color.Gray,
        fontSize = 11.sp
    )
}

@Composable
internal fun RowScope.CaptionGeneratorPanelLambda5() {
    // No fontSize is given here, so the size comes from the current LocalTextStyle default, unlike
    // the other labels in this file.
    Text(
        "Try Again",
        color = AppSettings.accentColor,
        fontWeight = FontWeight.Bold
    )
}
