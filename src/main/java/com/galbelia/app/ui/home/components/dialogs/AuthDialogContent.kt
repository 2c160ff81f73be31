/*
 * Renders the login and signup forms of an authentication dialog and checks their input before
 * handing it to sign-in or sign-up coroutines. Every field, both visibility toggles, the loading
 * flag, the shared error text and the active tab are MutableState objects passed in by the caller.
 * This code only reads and writes those states and creates none of its own. AuthDialogContent
 * reads the values during composition, and its text fields write back on every keystroke while
 * clearing the error. The buttons pass the current values to onLoginClick or onSignupClick, which
 * check them in order, set isLoading and launch the matching coroutine in the caller's scope.
 */
package com.galbelia.app.ui.home.components.dialogs

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.galbelia.app.ui.theme.modernizFontFamily
import kotlin.text.trim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the open eye while the login password is drawn as plain text and the crossed eye while it
 * is masked, so the icon always matches the transformation chosen in the login password field.
 */
@Composable
private fun loginPasswordIcon(passwordVisible: MutableState<Boolean>) {
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = "Toggle visibility",
        modifier = Modifier.size(18.dp),
        tint = Color.Gray
    )
}

/**
 * Replaces the "Log In" label with an 18 dp white spinner while isLoading is true;
 * AuthDialogContent also disables the button for that time, so the spinner sits on a button that
 * cannot be pressed again.
 */
@Composable
private fun loginButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Log In", fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = modernizFontFamily)
    }
}

/**
 * Follows signupPasswordVisible the same way the login icon follows its own flag, so each tab
 * keeps a separate show or hide setting.
 */
@Composable
private fun signupPasswordIcon(signupPasswordVisible: MutableState<Boolean>) {
    Icon(
        imageVector = if (signupPasswordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = "Toggle visibility",
        modifier = Modifier.size(18.dp),
        tint = Color.Gray
    )
}

/**
 * Shows the spinner instead of "Sign Up" while isLoading is true; the same flag drives the login
 * button, so a request started on one tab also shows as loading on the other.
 */
@Composable
private fun signupButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Sign Up", fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = modernizFontFamily)
    }
}

/**
 * The authentication form inside the auth dialog card, showing the login or signup fields for the active tab.
 */
@Composable
internal fun ColumnScope.AuthDialogContent(
    accentColor: Color,
    activeTab: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    signupName: MutableState<String>,
    signupEmail: MutableState<String>,
    signupPassword: MutableState<String>,
    signupPasswordVisible: MutableState<Boolean>,
    signupConfirmPassword: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    onLoginSuccess: () -> Unit
) {
    // accentColor themes every highlighted element: the icon ring, the text cursors, both buttons
    // and the tab-switch links.
    val accent = accentColor
    // Gives the form fixed 24 dp side padding and 28 dp top and bottom padding, with every child
    // centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Circular Person Icon Box
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.15f))
                .border(1.dp, accent.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The person icon is decorative, so it has no content description and accessibility
            // services skip it.
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = accent
            )
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Dynamic Tab Title
        val localActiveTab = activeTab.value
        // Each state is read once here into a local. These reads subscribe the composable to the
        // states, so typing, toggling, loading or a new error recomposes the form with fresh
        // values.
        val localEmail = email.value
        val localPassword = password.value
        val localPasswordVisible = passwordVisible.value
        val localIsLoading = isLoading.value
        val localErrorMessage = errorMessage.value
        val localSignupName = signupName.value
        val localSignupEmail = signupEmail.value
        val localSignupPassword = signupPassword.value
        val localSignupPasswordVisible = signupPasswordVisible.value
        val localSignupConfirmPassword = signupConfirmPassword.value

        // Any activeTab value other than the exact string "login" selects the signup title,
        // subtitle and form.
        Text(
            text = if (localActiveTab == "login") "Log In" else "Sign Up",
            color = Color.White,
            fontSize = 12.sp,
            fontFamily = com.galbelia.app.ui.theme.modernizFontFamily,
            letterSpacing = 1.5.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = if (localActiveTab == "login") 
                "Log in to unlock unlimited projects & access your cloud sync." 
            else 
                "Create an account to unlock unlimited projects & secure cloud storage.",
            color = Color.Gray,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Form Fields
        if (localActiveTab == "login") {
            // --- LOGIN TAB FORM ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18181F))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Each keystroke writes the raw text back to email and clears errorMessage, so a
                // message disappears as soon as the user edits any field. Trimming and lowercasing
                // happen only on submit.
                BasicTextField(
                    value = localEmail,
                    onValueChange = {
                        email.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    cursorBrush = SolidColor(accent)
                )
                // The placeholder is stacked in the same Box over the empty field, so it vanishes
                // with the first character and returns when the field is cleared again.
                if (localEmail.isEmpty()) {
                    Text("Email Address", color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18181F))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                    .padding(start = 12.dp, end = 4.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Splits the field into a text area and the 32 dp eye button. The smaller 4 dp end
                // padding on the outer Box keeps the button close to the edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // weight(1f) gives the text area all the width the eye button leaves, so long
                    // input scrolls inside the field instead of pushing the button out.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // PasswordVisualTransformation only changes what is drawn. password.value
                        // still holds the plain text that onLoginClick receives.
                        BasicTextField(
                            value = localPassword,
                            onValueChange = {
                                password.value = it
                                errorMessage.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                            cursorBrush = SolidColor(accent),
                            visualTransformation = if (localPasswordVisible) VisualTransformation.None else PasswordVisualTransformation()
                        )
                        if (localPassword.isEmpty()) {
                            Text("Password", color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }

                    // Flipping passwordVisible recomposes both this field's transformation and the
                    // eye icon. The flag only affects the login password field.
                    IconButton(
                        onClick = { passwordVisible.value = !passwordVisible.value },
                        modifier = Modifier.size(32.dp)
                    ) {
                        loginPasswordIcon(passwordVisible)
                    }
                }
            }

            // The error line and its 10 dp spacer are added only while errorMessage is non-null,
            // so the button below moves down whenever a message appears.
            if (localErrorMessage != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = localErrorMessage,
                    color = Color(0xFFFF5252),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // The click handler reads email.value and password.value from the state objects at
            // click time. enabled = !localIsLoading blocks a second submit while a request is
            // running.
            Button(
                onClick = {
                    onLoginClick(
                        scope = scope,
                        email = email.value,
                        password = password.value,
                        errorMessage = errorMessage,
                        isLoading = isLoading,
                        context = context,
                        onLoginSuccess = onLoginSuccess
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                shape = RoundedCornerShape(8.dp),
                enabled = !localIsLoading
            ) {
                // Receives the state object rather than the local value and reads it itself.
                loginButtonContent(isLoading)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Switch link
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "Don't have an account? ",
                    color = Color.Gray,
                    fontSize = 11.sp
                )
                // The link only changes activeTab, so the typed login values stay in their states
                // and reappear when the user switches back.
                Text(
                    text = "Sign Up",
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            // Both tabs share one errorMessage, so it is cleared here to keep a
                            // login error from showing under the signup form.
                            activeTab.value = "signup"
                            errorMessage.value = null
                        }
                )
            }

        } else {
            // --- SIGNUP TAB FORM ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18181F))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Signup fields write to their own states, separate from the login email and
                // password, so text typed on one tab is never copied to the other.
                BasicTextField(
                    value = localSignupName,
                    onValueChange = {
                        signupName.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    cursorBrush = SolidColor(accent)
                )
                if (localSignupName.isEmpty()) {
                    Text("Full Name", color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18181F))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                BasicTextField(
                    value = localSignupEmail,
                    onValueChange = {
                        signupEmail.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    cursorBrush = SolidColor(accent)
                )
                if (localSignupEmail.isEmpty()) {
                    Text("Email Address", color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18181F))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                    .padding(start = 12.dp, end = 4.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Masking here follows signupPasswordVisible only, independent of the
                        // login toggle.
                        BasicTextField(
                            value = localSignupPassword,
                            onValueChange = {
                                signupPassword.value = it
                                errorMessage.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                            cursorBrush = SolidColor(accent),
                            visualTransformation = if (localSignupPasswordVisible) VisualTransformation.None else PasswordVisualTransformation()
                        )
                        if (localSignupPassword.isEmpty()) {
                            Text("Create Password", color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }

                    // Toggles only the create-password field. The confirm field below has no
                    // toggle of its own.
                    IconButton(
                        onClick = { signupPasswordVisible.value = !signupPasswordVisible.value },
                        modifier = Modifier.size(32.dp)
                    ) {
                        signupPasswordIcon(signupPasswordVisible)
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF18181F))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The confirm field always uses PasswordVisualTransformation, whatever
                // signupPasswordVisible is set to.
                BasicTextField(
                    value = localSignupConfirmPassword,
                    onValueChange = {
                        signupConfirmPassword.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    cursorBrush = SolidColor(accent),
                    visualTransformation = PasswordVisualTransformation()
                )
                // The "Confirm Password" placeholder uses the same overlay approach as the other
                // fields and shows only while the field is empty.
                if (localSignupConfirmPassword.isEmpty()) {
                    Text("Confirm Password", color = Color.Gray.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }

            // Uses the same shared errorMessage as the login tab. onSignupClick sets it to the
            // first failing check.
            if (localErrorMessage != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = localErrorMessage,
                    color = Color(0xFFFF5252),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // All four signup values are passed raw, and onSignupClick cleans the name and email
            // itself. The same onLoginSuccess callback is passed on for signup as for login.
            Button(
                onClick = {
                    onSignupClick(
                        scope = scope,
                        email = signupEmail.value,
                        name = signupName.value,
                        password = signupPassword.value,
                        confirmPassword = signupConfirmPassword.value,
                        errorMessage = errorMessage,
                        isLoading = isLoading,
                        context = context,
                        onLoginSuccess = onLoginSuccess
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                shape = RoundedCornerShape(8.dp),
                enabled = !localIsLoading
            ) {
                signupButtonContent(isLoading)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Switch link
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "Already have an account? ",
                    color = Color.Gray,
                    fontSize = 11.sp
                )
                Text(
                    text = "Log In",
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            // Returning to login also clears the shared error, so a signup message
                            // is not left under the login form.
                            activeTab.value = "login"
                            errorMessage.value = null
                        }
                )
            }
        }
    }
}

/**
 * Checks the login input synchronously and stops at the first failing check, writing its message
 * to errorMessage. Only input that passes both checks sets isLoading and starts
 * authLoginCoroutine.
 */
private fun onLoginClick(
    scope: CoroutineScope,
    email: String,
    password: String,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    context: Context,
    onLoginSuccess: () -> Unit
) {
    val cleanEmail = email.trim().lowercase()
    // isBlank rejects a password made only of spaces. Spaces around a non-blank password are kept
    // as part of it.
    if (cleanEmail.isBlank() || password.isBlank()) {
        errorMessage.value = "Please fill in all fields."
        return
    }
    // matches() requires Patterns.EMAIL_ADDRESS to cover the whole cleaned string, not just a part
    // of it.
    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
        errorMessage.value = "Please enter a valid email address."
        return
    }

    // isLoading is set before launching, so the button turns disabled and shows its spinner at
    // once. A failed check returns earlier and leaves the flag untouched.
    isLoading.value = true
    // authLoginCoroutine signs in through ApiClient, saves the AppSettings session and resets
    // isLoading on both success and failure.
    scope.launch {
        authLoginCoroutine(cleanEmail, context, onLoginSuccess, password, isLoading, errorMessage)
    }
}

/**
 * Runs the signup checks in a fixed order, so only the first problem is reported: blank fields,
 * then email format, then password length, then mismatch.
 */
private fun onSignupClick(
    scope: CoroutineScope,
    email: String,
    name: String,
    password: String,
    confirmPassword: String,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    context: Context,
    onLoginSuccess: () -> Unit
) {
    // Cleans the email the same way as onLoginClick, so one address typed with different case or
    // spacing maps to the same account string on both paths.
    val cleanEmail = email.trim().lowercase()
    // The name is trimmed but keeps its case.
    val cleanName = name.trim()

    // A name of only spaces trims to empty and fails here. The password and its confirmation are
    // checked untrimmed, so all-space values also fail.
    if (cleanName.isBlank() || cleanEmail.isBlank() || password.isBlank() || confirmPassword.isBlank()) {
        errorMessage.value = "Please fill in all fields."
        return
    }
    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
        errorMessage.value = "Please enter a valid email address."
        return
    }
    // Length counts the characters of the password as typed, spaces included: "abc1234" (7) fails
    // and "abc12345" (8) passes.
    if (password.length < 8) {
        errorMessage.value = "Password must be at least 8 characters long."
        return
    }
    // The match check runs after the length check, so a 5-character password with a different
    // confirmation reports the length message, not the mismatch.
    if (password != confirmPassword) {
        errorMessage.value = "Passwords do not match."
        return
    }

    // Because isLoading is shared, setting it here disables both the signup button and the login
    // button while the request runs.
    isLoading.value = true
    // The coroutine runs in the caller's scope, so cancelling that scope cancels the signup call
    // with it.
    scope.launch {
        authSignupCoroutine(cleanName, cleanEmail, context, onLoginSuccess, password, isLoading, errorMessage)
    }
}
