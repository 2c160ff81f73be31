/*
 * Renders the sign-in form from values and flags the caller owns, sending every edit and tap back
 * through a callback. AuthCardContent picks the login or sign-up fields by activeTab and stacks
 * them from AuthField rows. It then shows the error line, the submit button and the link to the
 * other form. Password visibility and the loading flag reach the icon and label composables as
 * MutableState views from hoistedState, whose writes turn into the matching callback or are
 * dropped.
 */
package com.galbelia.app.ui.home.components.dialogs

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The auth dialog's form: the log-in / sign-up tabs and the active tab's fields. All state lives
 * in AuthDialog; this shows it and reports each edit and tap through the callbacks.
 */
@Composable
internal fun AuthCardContent(
    accent: Color,
    activeTab: String,
    email: String,
    password: String,
    passwordVisible: Boolean,
    signupName: String,
    signupEmail: String,
    signupPassword: String,
    signupConfirmPassword: String,
    signupPasswordVisible: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    onTabChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordVisibilityToggle: () -> Unit,
    onSignupNameChange: (String) -> Unit,
    onSignupEmailChange: (String) -> Unit,
    onSignupPasswordChange: (String) -> Unit,
    onSignupPasswordVisibilityToggle: () -> Unit,
    onSignupConfirmPasswordChange: (String) -> Unit,
    onLoginClick: () -> Unit,
    onSignupClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    onNavigateSignupClick: () -> Unit,
    onNavigateLoginClick: () -> Unit
) {
    // isLoading is wrapped with a setter that does nothing: the button labels get a MutableState
    // to read, and anything written to it is discarded.
    val loading = hoistedState(isLoading) {}
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp)) {
        // Tabs
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF18181F))
        ) {
            // Each pair holds the key compared with activeTab and the label shown; the active tab
            // gets the accent fill and white text. clickable comes before padding, so the whole
            // padded cell takes the tap.
            listOf("login" to "Log In", "signup" to "Sign Up").forEach { (tab, label) ->
                Text(
                    text = label,
                    color = if (activeTab == tab) Color.White else Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .background(if (activeTab == tab) accent else Color.Transparent)
                        .clickable { onTabChange(tab) }
                        .padding(vertical = 10.dp)
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        // Only the exact key "login" shows the login fields; any other activeTab value, not just
        // "signup", shows the sign-up form.
        if (activeTab == "login") {
            AuthField(email, onEmailChange, "Email Address", accent)
            // masked is the inverse of passwordVisible, so the text stays hidden until the eye
            // button calls onPasswordVisibilityToggle.
            AuthField(password, onPasswordChange, "Password", accent, masked = !passwordVisible) {
                IconButton(onClick = onPasswordVisibilityToggle, modifier = Modifier.size(32.dp)) {
                    // The icon's state reads passwordVisible. Any value written to it is ignored
                    // and just flips the flag through the toggle, so writing true or false both
                    // invert it.
                    AuthPasswordVisibilityIcon(hoistedState(passwordVisible) { onPasswordVisibilityToggle() })
                }
            }
            // align(Alignment.End) puts the link at the right edge of the column, under the
            // password field.
            Text(
                text = "Forgot password?",
                color = accent,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.End).clickable(onClick = onForgotPasswordClick)
            )
        } else {
            AuthField(signupName, onSignupNameChange, "Full Name", accent)
            AuthField(signupEmail, onSignupEmailChange, "Email Address", accent)
            AuthField(signupPassword, onSignupPasswordChange, "Create Password", accent, masked = !signupPasswordVisible) {
                IconButton(onClick = onSignupPasswordVisibilityToggle, modifier = Modifier.size(32.dp)) {
                    AuthSignupPasswordVisibilityIcon(hoistedState(signupPasswordVisible) { onSignupPasswordVisibilityToggle() })
                }
            }
            // The confirm field is always masked and has no toggle; signupPasswordVisible only
            // affects the field above.
            AuthField(signupConfirmPassword, onSignupConfirmPasswordChange, "Confirm Password", accent, masked = true)
        }

        // A null message takes no space; any other value shows as a red centred line under the
        // fields.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Color(0xFFFF5252),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
            )
        }
        Spacer(modifier = Modifier.height(18.dp))

        // One button serves both tabs and picks its action by activeTab. It stays disabled while
        // isLoading is true, so it cannot fire again until the caller clears the flag.
        Button(
            onClick = if (activeTab == "login") onLoginClick else onSignupClick,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(42.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent)
        ) {
            if (activeTab == "login") AuthLogInButtonLabel(loading) else AuthSignUpButtonLabel(loading)
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Switch link
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // The switch link calls onNavigateSignupClick or onNavigateLoginClick, not
            // onTabChange, so what it changes is up to the caller.
            Text(if (activeTab == "login") "Don't have an account? " else "Already have an account? ", color = Color.Gray, fontSize = 11.sp)
            Text(
                text = if (activeTab == "login") "Sign Up" else "Log In",
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = if (activeTab == "login") onNavigateSignupClick else onNavigateLoginClick)
            )
        }
    }
}

// One form field with its placeholder; masked hides the text, trailing holds the visibility toggle
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accent: Color,
    masked: Boolean = false,
    trailing: @Composable () -> Unit = {}
) {
    // The bottom padding comes first, so the 12dp gap sits outside the clipped, bordered box. The
    // start and end padding come last and sit inside it, with only 4dp at the end where the
    // trailing button goes.
    Row(
        modifier = Modifier
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF18181F))
            .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box stacks the placeholder over the field, and weight(1f) leaves the trailing
        // content its own width at the end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                cursorBrush = SolidColor(accent),
                visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None
            )
            // The placeholder shows only while the value is empty and goes away with the first
            // character typed.
            if (value.isEmpty()) {
                Text(placeholder, color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
            }
        }
        // trailing defaults to an empty lambda, so fields without a toggle end at the text.
        trailing()
    }
}
