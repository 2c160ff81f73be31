/*
 * Splits the entered name into first and last parts and posts them with the email and password to
 * the signup endpoint. It then stores the returned user in AppSettings the same way the login
 * coroutine does, shows a toast and calls onLoginSuccess. Any exception clears isLoading and sets
 * errorMessage, falling back to "Registration failed".
 */
package com.galbelia.app.ui.home.components.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galbelia.app.data.AppSettings
import com.galbelia.app.services.api.client.ApiClient
import org.json.JSONObject

internal suspend fun authSignupCoroutine(
    cleanName: String,
    cleanEmail: String,
    context: Context,
    onLoginSuccess: () -> Unit,
    signupPassword: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        // limit = 2 splits only at the first space: "A B C" gives "A" and "B C"; a single word
        // yields one part, so the last name becomes "". An empty name yields one empty part.
        val nameParts = cleanName.split(" ", limit = 2)
        val apiFirstName = nameParts.getOrNull(0) ?: "User"
        val apiLastName = nameParts.getOrNull(1) ?: ""

        val body = JSONObject().apply {
            put("email", cleanEmail)
            put("password", signupPassword)
            put("firstName", apiFirstName)
            put("lastName", apiLastName)
        }

        val responseStr = ApiClient.post("/api/auth/signup", body)
        val response = JSONObject(responseStr)
        val token = response.optString("token", "")
        val userObj = response.optJSONObject("user")

        // The submitted names are used only when the reply has no user object; if it has one but
        // lacks firstName, optString returns "" rather than apiFirstName.
        val returnedFirstName = userObj?.optString("firstName", "") ?: apiFirstName
        val returnedLastName = userObj?.optString("lastName", "") ?: apiLastName
        val fullNameStr = "$returnedFirstName $returnedLastName".trim()

        // Both parts blank gives "", which falls back to "User".
        val finalFullName = if (fullNameStr.isNotBlank()) fullNameStr else "User"
        val finalEmail = userObj?.optString("email", cleanEmail) ?: cleanEmail
        val userId = userObj?.optString("id", "") ?: ""

        // With no token the user is still marked logged in through the three properties, without
        // saveAuthSession.
        if (token.isNotEmpty()) {
            AppSettings.saveAuthSession(context, token, finalEmail, finalFullName, userId)
        } else {
            AppSettings.userName = finalFullName
            AppSettings.userEmail = finalEmail
            AppSettings.isLoggedIn = true
        }

        val successMessage = response.optString("message", "Registration successful")
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()

        // Cleared before the callback so the caller sees loading finished.
        isLoading.value = false
        onLoginSuccess()

    } catch (e: Exception) {
        isLoading.value = false
        errorMessage.value = e.message ?: "Registration failed"
    }
}
