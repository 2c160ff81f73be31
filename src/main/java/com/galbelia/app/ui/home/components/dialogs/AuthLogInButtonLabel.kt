/*
 * Renders the login button's content: a 16 dp white spinner while the shared loading flag is true,
 * otherwise a bold white "Log In" label.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AuthLogInButtonLabel(isLoading: MutableState<Boolean>) {
    // Reading isLoading.value during composition subscribes this label to that state, so any later
    // write to it recomposes the label and swaps spinner and text.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "Log In",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
