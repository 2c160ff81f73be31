/*
 * Posts the email and password to the login endpoint and turns the JSON reply into a display name,
 * email and user id. It records these in AppSettings, shows the server's message (or a default) as
 * a toast, then calls onLoginSuccess. Any exception, whether from the request or from parsing the
 * reply, only clears isLoading and puts the message in errorMessage, so onLoginSuccess is not
 * called.
 */
package com.galbelia.app.ui.home.components.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galbelia.app.data.AppSettings
import com.galbelia.app.services.api.client.ApiClient
import org.json.JSONObject

internal suspend fun authLoginCoroutine(
    cleanEmail: String,
    context: Context,
    onLoginSuccess: () -> Unit,
    password: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        val body = JSONObject().apply {
            put("email", cleanEmail)
            put("password", password)
        }

        val responseStr = ApiClient.post("/api/auth/login", body)
        val response = JSONObject(responseStr)
        val token = response.optString("token", "")
        val userObj = response.optJSONObject("user")

        val firstName = userObj?.optString("firstName", "") ?: ""
        val lastName = userObj?.optString("lastName", "") ?: ""
        // Missing fields come back as empty strings, so firstName "A" with no lastName gives "A "
        // trimmed to "A"; if both are empty the result is "" and the name falls back to "User".
        val fullNameStr = "$firstName $lastName".trim()
        val finalFullName = if (fullNameStr.isNotBlank()) fullNameStr else "User"
        val finalEmail = userObj?.optString("email", cleanEmail) ?: cleanEmail
        val userId = userObj?.optString("id", "") ?: ""

        // Without a token the user is still marked logged in, but only these three AppSettings
        // properties are set instead of calling saveAuthSession.
        if (token.isNotEmpty()) {
            AppSettings.saveAuthSession(context, token, finalEmail, finalFullName, userId)
        } else {
            AppSettings.userName = finalFullName
            AppSettings.userEmail = finalEmail
            AppSettings.isLoggedIn = true
        }

        val successMessage = response.optString("message", "Login successful")
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()

        // The flag is cleared before onLoginSuccess runs, so the callback already sees loading as
        // false.
        isLoading.value = false
        onLoginSuccess()

    } catch (e: Exception) {
        isLoading.value = false
        errorMessage.value = e.message ?: "Authentication failed"
    }
}
