/*
 * Home-screen dialogs: renaming and deleting a project, creating a project, and signing in or
 * registering. Each dialog keeps its input in remembered Compose state and reports results only
 * through the callbacks it is given. The create and auth dialogs hold all field and menu state
 * here and pass it, with setter lambdas, to separate content composables. The auth dialog checks
 * input on the main thread, then launches a coroutine that posts JSON through makePostRequest,
 * which runs on the IO dispatcher. On a success flag it saves the session in AppSettings, emits
 * bus notifications, then calls onLoginSuccess before onDismiss.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ServiceHosts
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun RenameDialog(currentName: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Seeded from currentName only once: remember has no key, so if currentName changes while the
    // dialog stays composed, the field keeps what it holds.
    var text by remember { mutableStateOf(currentName) }
    // The dialog has no visibility state of its own and stays on screen until the caller stops
    // composing it. Confirm ignores a blank or whitespace-only entry. A non-blank entry is passed
    // untrimmed, so "  a " reaches onConfirm with its spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF18181F),
        title = {},
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color(0xFF1E1E26), unfocusedContainerColor = Color(0xFF1E1E26), focusedBorderColor = AppSettings.accentColor, unfocusedBorderColor = Color(0xFF363645))) },
        confirmButton = { TextButton(onClick = { if(text.isNotBlank()) onConfirm(text) }) { Text("Rename") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Confirmation only: the name is shown inside quotes, and onConfirm takes no argument, so the
 * caller must already know which project is meant.
 */
@Composable
fun DeleteConfirmDialog(projectName: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF18181F),
        title = {},
        text = { Text(text = "Are you sure you want to delete '$projectName'?", color = Color.Gray) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete", color = Color(0xFFFF5252)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * The form's settings live here, and onConfirm is passed straight through to
 * CreateProjectCardContent. Which values reach onConfirm's five parameters, and when it is called,
 * is therefore decided by that content composable.
 */
@Composable
fun CreateProjectDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String, Int, String, String) -> Unit
) {
    var name by remember { mutableStateOf(initialName) }
    // The starting selections are plain strings and an Int, not enums, so whatever value the
    // content composable sets is stored as given.
    var selectedRatio by remember { mutableStateOf("16:9") }
    var selectedFps by remember { mutableStateOf(30) }
    var selectedResolution by remember { mutableStateOf("1080p") }

    // The background is tracked by its name, not by a Color value, starting at "Transparent".
    var selectedBgColorName by remember { mutableStateOf("Transparent") }
    // The open/closed flags for the three dropdowns are kept here with the other state, so they
    // last as long as this dialog does.
    var showBgMenu by remember { mutableStateOf(false) }
    var showFpsMenu by remember { mutableStateOf(false) }
    var showResMenu by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the column below take 95% of the window width instead
    // of the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .wrapContentHeight()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The outline is drawn by the border modifier around the rounded shape. The Card's own
            // border parameter is null, so only one stroke appears.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF131318)),
                elevation = CardDefaults.cardElevation(8.dp),
                border = null
            ) {
                // The first nine values are passed by position, in the order the content
                // composable declares them. Reordering either side could silently swap the
                // same-typed Boolean or String arguments, while the setters are named and safe to
                // reorder.
                CreateProjectCardContent(
                    name, selectedRatio, selectedResolution, showResMenu, showFpsMenu, selectedFps,
                    showBgMenu, selectedBgColorName, onConfirm,
                    onNameChange = { name = it },
                    onRatioChange = { selectedRatio = it },
                    onResolutionChange = { selectedResolution = it },
                    onShowResMenuChange = { showResMenu = it },
                    onShowFpsMenuChange = { showFpsMenu = it },
                    onFpsChange = { selectedFps = it },
                    onShowBgMenuChange = { showBgMenu = it },
                    onBgColorNameChange = { selectedBgColorName = it }
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Round close button under the card: a 24.dp corner radius on a 48.dp box gives a
            // circle. clip comes before clickable, so the press ripple stays inside the circle.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF131318))
                    .border(0.5.dp, Color(0xFF2A2A35), RoundedCornerShape(24.dp))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close Dialog",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * initialTab picks which form shows first. The login and sign-up fields are kept in separate
 * state, so switching tabs does not clear what was typed. The loading flag and error text are
 * shared by both forms.
 */
@Composable
fun AuthDialog(
    initialTab: String,
    onDismiss: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    val context = LocalContext.current
    var activeTab by remember { mutableStateOf(initialTab) } // "login" or "signup"

    // Login State
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    // Sign Up State
    var signupName by remember { mutableStateOf("") }
    var signupEmail by remember { mutableStateOf("") }
    var signupPassword by remember { mutableStateOf("") }
    var signupConfirmPassword by remember { mutableStateOf("") }
    var signupPasswordVisible by remember { mutableStateOf(false) }

    // isLoading is set before each request and cleared in finally, so it returns to false after
    // success, a server error or an exception alike. errorMessage is null when nothing should
    // show, and it is cleared at the start of each attempt.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The scope is tied to this dialog's composition. If the dialog leaves composition during a
    // request, the coroutine is cancelled, although the blocking HttpURLConnection call is not
    // interrupted.
    val coroutineScope = rememberCoroutineScope()
    val accent = AppSettings.accentColor

    // decorFitsSystemWindows = false lets the dialog window draw edge to edge, so the imePadding
    // below can lift the centred card above the soft keyboard.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Tapping the backdrop outside the card dismisses the dialog
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            // The card is 92% of the window width but never more than 360.dp. For example, a
            // 300.dp window gives a 276.dp card, while a 600.dp window is capped at 360.dp.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .widthIn(max = 360.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }, // Cancel clicks
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF131318)),
                border = BorderStroke(0.5.dp, Color(0xFF2A2A35))
            ) {
                // All state is held in this function and passed down together with its setter
                // lambdas. The login and sign-up handlers below read it directly when clicked.
                AuthCardContent(
                    accent = accent,
                    activeTab = activeTab,
                    email = email,
                    password = password,
                    passwordVisible = passwordVisible,
                    signupName = signupName,
                    signupEmail = signupEmail,
                    signupPassword = signupPassword,
                    signupConfirmPassword = signupConfirmPassword,
                    signupPasswordVisible = signupPasswordVisible,
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    onTabChange = { activeTab = it },
                    onEmailChange = { email = it },
                    onPasswordChange = { password = it },
                    onPasswordVisibilityToggle = { passwordVisible = !passwordVisible },
                    onSignupNameChange = { signupName = it },
                    onSignupEmailChange = { signupEmail = it },
                    onSignupPasswordChange = { signupPassword = it },
                    onSignupPasswordVisibilityToggle = { signupPasswordVisible = !signupPasswordVisible },
                    onSignupConfirmPasswordChange = { signupConfirmPassword = it },
                    onLoginClick = {
                        if (email.isBlank() || password.isBlank()) {
                            // This is a blank check only: a field of spaces counts as empty, but
                            // an email with padding is sent as typed. The labelled return ends the
                            // handler before isLoading is set, so no request starts.
                            errorMessage = "Please fill in all fields"
                            return@AuthCardContent
                        }
                        isLoading = true
                        errorMessage = null
                        val currentEmail = email
                        val currentPass = password
                        coroutineScope.launch {
                            // currentEmail and currentPass were copied before launch, so edits
                            // made while the request runs do not change what is sent.
                            try {
                                val body = JSONObject().apply {
                                    put("email", currentEmail)
                                    put("password", currentPass)
                                }
                                // When ServiceHosts.signInServerUrl is null, a fixed fallback host
                                // is used, and the login path is appended to whichever host
                                // applies.
                                val responseText = makePostRequest((ServiceHosts.signInServerUrl ?: "https://service.example") + "/api/auth/login", body)
                                // makePostRequest returns only for 2xx replies. A body that is not
                                // JSON makes this constructor throw, and the catch below turns
                                // that into the shown error.
                                val json = JSONObject(responseText)
                                // A 2xx reply can still be a failure. optBoolean gives false when
                                // "success" is missing or not boolean-like, and the else branch
                                // then shows the server's error text.
                                if (json.optBoolean("success")) {
                                    // getJSONObject throws if "user" is missing, so no session is
                                    // saved and the exception message is shown. The user fields
                                    // read with optString become "" when absent.
                                    val user = json.getJSONObject("user")
                                    // Sign-up saves the same session: the one AppSettings keeps,
                                    // which Home and its user drawer show and
                                    // ApiClient.verifySession checks with the token.
                                    AppSettings.saveAuthSession(context, json.optString("token"), user.optString("email"), user.optString("displayName"), user.optString("uid"))

                                    // The notification is emitted after the session is saved, so
                                    // anything reacting to it finds the session already stored.
                                    GalbeLiaBus.emitGlobal(
                                        "ui_notification", mapOf(
                                            "message" to "You have successfully logged in!",
                                            "type" to "success",
                                            "title" to "Welcome!",
                                            "soundKey" to "success"
                                        )
                                    )

                                    // onLoginSuccess runs before onDismiss, so the caller can
                                    // update its signed-in state before it removes the dialog.
                                    onLoginSuccess()
                                    onDismiss()
                                } else {
                                    // The fallback gives "Invalid credentials" when the reply has
                                    // no "error" key.
                                    errorMessage = json.optString("error", "Invalid credentials")
                                }
                            } catch (e: Exception) {
                                // This catches network failures and non-2xx replies. For a non-2xx
                                // reply, makePostRequest builds the message from the server's
                                // error field or from the status code. An exception with no
                                // message falls back to fixed text.
                                errorMessage = e.message ?: "Failed to signin"
                            } finally {
                                isLoading = false
                            }
                        }
                    },
                    onSignupClick = {
                        if (signupName.isBlank() || signupEmail.isBlank() || signupPassword.isBlank() || signupConfirmPassword.isBlank()) {
                            errorMessage = "Please fill in all fields"
                            return@AuthCardContent
                        }
                        if (signupPassword != signupConfirmPassword) {
                            // The two passwords are compared exactly, including case and
                            // surrounding spaces.
                            errorMessage = "Passwords do not match"
                            return@AuthCardContent
                        }
                        if (signupPassword.length < 6) {
                            // This check is reached only when every field is filled and both
                            // passwords match, so only the first failing rule is ever shown.
                            // length counts UTF-16 chars: "abc12" (5) is rejected and "abc123"
                            // passes.
                            errorMessage = "Password must be at least 6 characters."
                            return@AuthCardContent
                        }
                        isLoading = true
                        errorMessage = null

                        val currentName = signupName
                        val currentEmail = signupEmail
                        val currentPass = signupPassword

                        coroutineScope.launch {
                            // The name, email and password were copied before launch. The confirm
                            // field is not sent, because it was only needed for the match check
                            // above.
                            try {
                                val body = JSONObject().apply {
                                    put("name", currentName)
                                    put("email", currentEmail)
                                    put("password", currentPass)
                                }
                                // This uses the same host choice as login, with the register path
                                // appended.
                                val responseText = makePostRequest((ServiceHosts.signInServerUrl ?: "https://service.example") + "/api/auth/register", body)
                                val json = JSONObject(responseText)

                                // The success rule is the same as for login: a true "success" flag
                                // plus a "user" object. The session is then saved in the same way.
                                if (json.optBoolean("success")) {
                                    val user = json.getJSONObject("user")
                                    AppSettings.saveAuthSession(context, json.optString("token"), user.optString("email"), user.optString("displayName"), user.optString("uid"))

                                    GalbeLiaBus.emitGlobal(
                                        "ui_notification", mapOf(
                                            "message" to "You have successfully registered and logged in!",
                                            "type" to "success",
                                            "title" to "Registered!",
                                            "soundKey" to "success"
                                        )
                                    )

                                    // A second event on a different channel carries a 4000 ms
                                    // duration. It includes the display name from the reply, which
                                    // is "" if the server omitted it.
                                    GalbeLiaBus.emitGlobal(
                                        "showNotification", mapOf(
                                            "title" to "Account Created",
                                            "content" to "Welcome to SampleApp, ${user.optString("displayName")}!",
                                            "duration" to 4000L
                                        )
                                    )

                                    onLoginSuccess()
                                    onDismiss()
                                } else {
                                    errorMessage = json.optString("error", "Registration failed")
                                }
                            } catch (e: Exception) {
                                errorMessage = e.message ?: "Registration failed"
                            } finally {
                                isLoading = false
                            }
                        }
                    },
                    onForgotPasswordClick = {
                        GalbeLiaBus.emitGlobal(
                            "ui_notification", mapOf(
                                "message" to "Password reset delivered to '${signupEmail.ifBlank { email }}'",
                                "type" to "info",
                                "title" to "Sync Account",
                                "soundKey" to "click"
                            )
                        )
                    },
                    onNavigateSignupClick = { activeTab = "signup" },
                    onNavigateLoginClick = { activeTab = "login" }
                )
            }
        }
    }
}

/**
 * Sends one JSON POST and returns the response body as a String for any 2xx status. Any other
 * status, or a missing body, becomes an Exception whose message the auth dialog shows. The whole
 * exchange runs on Dispatchers.IO, so the calling main-thread coroutine only suspends.
 */
private suspend fun makePostRequest(urlString: String, jsonBody: JSONObject): String = withContext(Dispatchers.IO) {
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "SampleApp/1.0.0 (Android)")
    // doOutput must be true before the output stream is requested, or HttpURLConnection refuses to
    // write a request body.
    connection.doOutput = true
    connection.doInput = true

    try {
    // Request properties and the method must be set before this connect, because they cannot be
    // changed once the connection is open.
    connection.connect()
    // Closing the writer and stream ends the request body. The body is encoded as UTF-8, matching
    // the charset declared in Content-Type.
    connection.outputStream.use { os ->
        OutputStreamWriter(os, "UTF-8").use { writer ->
            writer.write(jsonBody.toString())
            writer.flush()
        }
    }

    // Reading responseCode finishes sending the request and waits for the status line. For 4xx and
    // 5xx codes, inputStream would throw, so the body is read from errorStream instead.
    val responseCode = connection.responseCode
    val inputStream = if (responseCode in 200..299) {
        connection.inputStream
    } else {
        connection.errorStream
    }

    // errorStream is null when the server sent no error body, and also for a 3xx that was not
    // followed automatically, so these cases get their own status-code message.
    if (inputStream != null) {
        val responseText = inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        if (responseCode in 200..299) {
            responseText
        } else {
            // An error body that is not JSON, such as an HTML page, is parsed to null here rather
            // than thrown. The status-code text is then used, so a 502 page gives "HTTP error
            // 502".
            val errJson = try {
                JSONObject(responseText)
            } catch (e: Exception) {
                null
            }
            // optString returns "" for a missing key, so fall back to the status code then too
            throw Exception(errJson?.optString("error")?.takeIf { it.isNotEmpty() } ?: "HTTP error $responseCode")
        }
    } else {
        throw Exception("Network error: Server returned code $responseCode")
    }
    } finally {
        // The finally block releases the connection on every path, including each of the throws
        // above.
        connection.disconnect()
    }
}
