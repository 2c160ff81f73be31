package com.galbelia.app.ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

@Composable
internal fun ColumnScope.TermsDialogCard(onDismiss: () -> Unit) {
    // The 16dp padding insets everything from the card's edges, and the 14dp spacing separates the
    // heading, the scroll area and the button row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Terms & Conditions",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )

        // Scrollable content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The weight(1f, fill = false) above lets this area shrink and scroll when the card's
            // height is bounded, so the heading and the Close button stay visible. With fill =
            // false, short content keeps its natural height instead of stretching to take the
            // leftover space.
            TermsSection(
                "1. License Grant",
                "After Motion is provided under a limited license for personal and commercial video editing purposes."
            )
            TermsSection(
                "2. Intellectual Property",
                "All content created in After Motion is owned by you. Alex Morgan retains ownership of the software itself."
            )
            TermsSection(
                "3. User Responsibilities",
                "You agree not to use After Motion for illegal purposes or to create content that violates third-party rights."
            )
            TermsSection(
                "4. Disclaimer",
                "After Motion is provided \"as-is\" without warranties. Alex Morgan is not liable for data loss or damages."
            )
            TermsSection(
                "5. Privacy",
                "We collect minimal data. Your projects are stored locally on your device unless you choose to export them."
            )
            TermsSection(
                "6. Updates & Support",
                "Updates may be provided periodically. Support is available at support.example"
            )
            TermsSection(
                "7. Termination",
                "We reserve the right to revoke access if these terms are violated."
            )
            TermsSection(
                "8. Font & Asset Attributions",
                "Application branding features the 'Moderniz' font designed by Jordan Vale (jordanvale.example). Licensed as 100% Free for Personal and Commercial use."
            )
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFF2A2A35)
            )
            // fillMaxWidth is required for the centring to work, because TextAlign.Center only
            // centres text inside the Text's own bounds, which would otherwise wrap the text
            // tightly.
            Text(
                "© 2026 Alex Morgan. All rights reserved.",
                style = MaterialTheme.typography.labelSmall,
                color = Color.Gray,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }

        // Close button (aligned to right)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // A click only calls onDismiss, so the caller must hide the card itself. Vertical
            // padding is zero because the fixed 36dp height leaves little room for the 15sp label.
            Button(
                onClick = onDismiss,
                modifier = Modifier.height(36.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppSettings.accentColor),
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
            ) {
                Text("Close", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The title and body sit 4dp apart. The 18sp line height on the 13sp body spaces out wrapped
 * lines, and the grey body colour keeps the white title standing out.
 */
@Composable
internal fun TermsSection(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
        Text(body, fontSize = 13.sp, color = Color(0xFFB0B0BE), lineHeight = 18.sp)
    }
}
