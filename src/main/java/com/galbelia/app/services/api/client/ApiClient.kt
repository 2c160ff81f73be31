/*
 * Sends JSON requests to a backend over HttpURLConnection and returns the raw response body as a
 * string, running the blocking network work on Dispatchers.IO. post and get resolve the URL the
 * same way, add a bearer token from AppSettings when one is saved, and use 15-second timeouts. Any
 * non-2xx status becomes a plain Exception whose message comes from the body's "error" or
 * "message" field, or else "HTTP error <code>". verifySession calls get and then either rewrites
 * the stored session or clears it, depending on the result or the error message.
 */
package com.galbelia.app.services.api.client

import android.content.Context
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ServiceHosts
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {
    /**
     * Used only while ServiceHosts.signInServerUrl is null.
     */
    const val BASE_URL = "https://api.example"

    suspend fun post(endpoint: String, jsonBody: JSONObject): String {
        return withContext(Dispatchers.IO) {
            // An endpoint starting with "http" is used as-is; otherwise it is appended to BASE_URL
            // (or the ServiceHosts.signInServerUrl that replaces it) and should start with "/".
            val fullUrl = if (endpoint.startsWith("http")) endpoint else (ServiceHosts.signInServerUrl ?: BASE_URL) + endpoint
            val url = URL(fullUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalbeLia/1.0 (Android)")
            val authToken = AppSettings.authToken
            // A null or blank token sends the request with no Authorization header at all.
            if (!authToken.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $authToken")
            }
            conn.doOutput = true
            conn.doInput = true
            // Both values are in milliseconds; a timeout throws out of post uncaught, so callers
            // see the I/O exception itself.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            // The body must be fully written before responseCode is read below, because reading
            // the code completes the request; use closes the writer afterwards.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(jsonBody.toString())
                writer.flush()
            }

            val code = conn.responseCode
            // errorStream can be null when the server sends no error body, which is why a null
            // stream becomes an empty response.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.let { s -> BufferedReader(InputStreamReader(s, "UTF-8")).use { it.readText() } } ?: ""

            if (code !in 200..299) {
                // A non-JSON error body, such as an HTML gateway page, fails to parse, so the
                // message falls back to the status code.
                val errJson = try { JSONObject(response) } catch (_: Exception) { null }
                // optString returns "" for missing keys, so empty values fall through to the next choice
                val msg = errJson?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: errJson?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: "HTTP error $code"
                // For example, a 404 with body {"error":"Not found"} throws Exception("Not
                // found").
                throw Exception(msg)
            }
            response
        }
    }

    suspend fun get(endpoint: String): String {
        return withContext(Dispatchers.IO) {
            // Without a body, no Content-Type header or doOutput is set.
            val fullUrl = if (endpoint.startsWith("http")) endpoint else (ServiceHosts.signInServerUrl ?: BASE_URL) + endpoint
            val url = URL(fullUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalbeLia/1.0 (Android)")
            val authToken = AppSettings.authToken
            if (!authToken.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $authToken")
            }
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.let { s -> BufferedReader(InputStreamReader(s, "UTF-8")).use { it.readText() } } ?: ""
            if (code !in 200..299) {
                val errJson = try { JSONObject(response) } catch (_: Exception) { null }
                // optString returns "" for missing keys, so empty values fall through to the next choice
                val msg = errJson?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: errJson?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: "HTTP error $code"
                throw Exception(msg)
            }
            response
        }
    }

    /**
     * Verifies the saved auth token against /api/auth/me.
     * Returns true and refreshes the stored session when the backend returns a user.
     * If the token is rejected, the saved session is cleared.
     */
    suspend fun verifySession(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            val token = AppSettings.authToken
            // An empty token marks the user logged out without making a network call.
            if (token.isNullOrEmpty()) {
                AppSettings.isLoggedIn = false
                return@withContext false
            }
            
            // Fetch /api/auth/me to verify the token is still valid
            try {
                // A rejected token reaches the catch below, because get throws on any non-2xx
                // status.
                val response = get("/api/auth/me")
                val json = JSONObject(response)
                val user = json.optJSONObject("user")
                if (user != null) {
                    // For firstName "Ana" and a missing lastName, "Ana " trims to "Ana"; if both
                    // names are empty, the result is "User".
                    val name = ("${user.optString("firstName", "")} ${user.optString("lastName", "")}").trim().ifBlank { "User" }
                    val email = user.optString("email", AppSettings.userEmail)
                    val userId = user.optString("id", AppSettings.userId ?: "")
                    AppSettings.saveAuthSession(context, token, email, name, userId)
                    true
                } else {
                    // A 2xx reply without a user object returns false but leaves the saved session
                    // as it is.
                    false
                }
            } catch (e: Exception) {
                val errStr = e.message ?: ""
                // The match is a case-insensitive substring test on the message, so "HTTP error
                // 401" clears the session, while a failure whose message contains none of these
                // words keeps it.
                if (errStr.contains("401", ignoreCase = true) || errStr.contains("unauthorized", ignoreCase = true) || errStr.contains("invalid", ignoreCase = true) || errStr.contains("User not found", ignoreCase = true)) {
                    AppSettings.clearAuthSession(context)
                }
                false
            }
        }
    }
}
