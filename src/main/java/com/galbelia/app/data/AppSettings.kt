/*
 * A single app-wide holder keeps sign-in details and display settings as Compose state, so any UI
 * reading them updates when they change, and stores part of that state in a private
 * SharedPreferences file. init loads the stored values into the state fields. The dialog setters
 * and the two auth methods change state first and then queue the write with apply. UI code edits
 * the display settings directly and then calls savePreferences to store them. If init has not run,
 * each writer opens the file itself.
 */
package com.galbelia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object AppSettings {
    private const val PREFS_NAME = "galbelia_app_prefs"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_INITIALS = "user_initials"
    private const val KEY_HIDE_THANK_YOU_DIALOG = "hide_thank_you_dialog"
    private const val KEY_HIDE_CHANGELOG_DIALOG = "hide_changelog_dialog"
    private const val KEY_ACCENT_COLOR = "accent_color"
    private const val KEY_OLED_BLACK = "is_oled_black"
    private const val KEY_PREVIEW_RES = "preview_res"
    private const val KEY_TARGET_FPS = "target_fps"

    /**
     * Null until init or a writer opens the file. clearAuthSession reads this but never caches
     * into it, so with a null here and a null context it resets only the in-memory state.
     */
    private var prefs: SharedPreferences? = null

    // Auth State
    var authToken by mutableStateOf<String?>(null)
    /**
     * init sets this true only if the stored flag is true and the stored token is non-empty, so a
     * flag left behind without a token reads as logged out.
     */
    var isLoggedIn by mutableStateOf(false)
    var userId by mutableStateOf<String?>(null)
    var userEmail by mutableStateOf("")
    var userName by mutableStateOf("Guest User")
    var userInitials by mutableStateOf("GU")

    // Dialog Visibility State
    var hideThankYouDialog by mutableStateOf(false)
    var hideChangelogDialog by mutableStateOf(false)

    // Settings Preferences State
    var accentColor by mutableStateOf(Color(0xFF7C4DFF))
    var isOledBlack by mutableStateOf(false)
    var previewResolution by mutableStateOf("1080p")
    var targetFps by mutableStateOf(30)

    // Session-only settings state (not persisted)
    var defaultDurationSec by mutableStateOf(3.0f)
    var gpuAcceleration by mutableStateOf(true)
    var cacheSizeMb by mutableStateOf(142.4f)

    fun init(context: Context) {
        // The file is opened once, through the application context, so a passed Activity is not
        // held. Later calls reuse it but still reload every field.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        val sharedPrefs = prefs ?: return
        
        authToken = sharedPrefs.getString(KEY_AUTH_TOKEN, null)
        isLoggedIn = sharedPrefs.getBoolean(KEY_IS_LOGGED_IN, false) && !authToken.isNullOrEmpty()
        userId = sharedPrefs.getString(KEY_USER_ID, null)
        userEmail = sharedPrefs.getString(KEY_USER_EMAIL, "") ?: ""
        // The fallbacks depend on isLoggedIn, so this must run after it is computed: if the name
        // keys are missing while logged in, the result is "User" and "U", otherwise "Guest User"
        // and "GU".
        userName = sharedPrefs.getString(KEY_USER_NAME, if (isLoggedIn) "User" else "Guest User") ?: "Guest User"
        userInitials = sharedPrefs.getString(KEY_USER_INITIALS, if (isLoggedIn) "U" else "GU") ?: "GU"
        hideThankYouDialog = sharedPrefs.getBoolean(KEY_HIDE_THANK_YOU_DIALOG, false)
        hideChangelogDialog = sharedPrefs.getBoolean(KEY_HIDE_CHANGELOG_DIALOG, false)
        // The default literal is a Long, and toInt() keeps its low 32 bits. That is the same Int
        // form that savePreferences writes with toArgb.
        accentColor = Color(sharedPrefs.getInt(KEY_ACCENT_COLOR, 0xFF7C4DFF.toInt()))
        isOledBlack = sharedPrefs.getBoolean(KEY_OLED_BLACK, false)
        previewResolution = sharedPrefs.getString(KEY_PREVIEW_RES, "1080p") ?: "1080p"
        targetFps = sharedPrefs.getInt(KEY_TARGET_FPS, 30)
    }

    fun setDontShowThankYouAgain(context: Context, hide: Boolean) {
        // Reuses the cached file, or opens it and caches it so later calls skip the lookup.
        val p = prefs ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }
        hideThankYouDialog = hide
        p.edit().putBoolean(KEY_HIDE_THANK_YOU_DIALOG, hide).apply()
    }

    fun setDontShowChangelogAgain(context: Context, hide: Boolean) {
        val p = prefs ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }
        hideChangelogDialog = hide
        p.edit().putBoolean(KEY_HIDE_CHANGELOG_DIALOG, hide).apply()
    }

    fun saveAuthSession(context: Context, token: String, email: String, name: String, id: String) {
        val p = prefs ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }
        // Initials come from the first letters of the first two space-separated words. For
        // example, "alpha beta gamma" gives "AB", a single word "alpha" gives "AL", and a blank
        // name gives "U". The filter drops the empty pieces left by repeated spaces.
        val initials = if (name.isNotBlank()) {
            val parts = name.trim().split(" ").filter { it.isNotBlank() }
            if (parts.size >= 2) {
                "${parts[0].take(1)}${parts[1].take(1)}".uppercase()
            } else {
                name.trim().take(2).uppercase()
            }
        } else "U"

        // Memory is set before the write is queued, so the UI sees the new session before apply
        // reaches disk.
        authToken = token
        isLoggedIn = true
        userId = id
        userEmail = email
        userName = name
        userInitials = initials

        p.edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_USER_ID, id)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_INITIALS, initials)
            .apply()
    }

    fun clearAuthSession(context: Context? = null) {
        val p = prefs ?: context?.applicationContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        authToken = null
        isLoggedIn = false
        userId = null
        userEmail = ""
        userName = "Guest User"
        userInitials = "GU"
        
        // The flag is written as false rather than removed, and the user keys are deleted, so init
        // then restores the guest defaults.
        p?.edit()
            ?.remove(KEY_AUTH_TOKEN)
            ?.putBoolean(KEY_IS_LOGGED_IN, false)
            ?.remove(KEY_USER_ID)
            ?.remove(KEY_USER_EMAIL)
            ?.remove(KEY_USER_NAME)
            ?.remove(KEY_USER_INITIALS)
            ?.apply()
    }

    /**
     * Only accent colour, OLED black, preview resolution and frame rate are written.
     * defaultDurationSec, gpuAcceleration and cacheSizeMb stay in memory only.
     */
    fun savePreferences(context: Context) {
        val p = prefs ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }
        p.edit()
            .putInt(KEY_ACCENT_COLOR, accentColor.toArgb())
            .putBoolean(KEY_OLED_BLACK, isOledBlack)
            .putString(KEY_PREVIEW_RES, previewResolution)
            .putInt(KEY_TARGET_FPS, targetFps)
            .apply()
    }
}
