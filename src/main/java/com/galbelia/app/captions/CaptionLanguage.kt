/*
 * Lists the caption languages, each pairing a locale tag with a display name and flag.
 */
package com.galbelia.app.captions

enum class CaptionLanguage(val locale: String, val displayName: String, val flag: String) {
    ENGLISH("en-US", "English", "🇺🇸"),
    HINDI("hi-IN", "Hindi", "🇮🇳"),
    HINGLISH("hi-IN", "Hinglish", "🇮🇳") // Shares the hi-IN locale
}
