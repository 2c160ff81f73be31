package com.galbelia.app.captions

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys here must match the ones parseCaptionWords reads back.
 */
fun List<CaptionWord>.toJsonString(): String {
    val arr = JSONArray()
    for (w in this) {
        val obj = JSONObject()
        obj.put("word", w.word)
        obj.put("startMs", w.startMs)
        obj.put("durationMs", w.durationMs)
        arr.put(obj)
    }
    return arr.toString()
}

/**
 * Duration is copied as is. With segmentStartMs 5000, a word at 5200 gets 200 and a word at 4900
 * gets 0.
 */
fun List<CaptionWord>.toRelativeJsonString(segmentStartMs: Long): String {
    val arr = JSONArray()
    for (w in this) {
        val obj = JSONObject()
        obj.put("word", w.word)
        // Make timestamps relative to segment start, never negative
        obj.put("startMs", (w.startMs - segmentStartMs).coerceAtLeast(0L))
        obj.put("durationMs", w.durationMs)
        arr.put(obj)
    }
    return arr.toString()
}

/**
 * Never throws. Null or blank input gives an empty list. On bad JSON or a missing key, the error
 * is logged and the words parsed before it are still returned.
 */
fun parseCaptionWords(jsonStr: String?): List<CaptionWord> {
    if (jsonStr.isNullOrBlank()) return emptyList()
    val words = ArrayList<CaptionWord>()
    try {
        val arr = JSONArray(jsonStr)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            words.add(CaptionWord(
                word = obj.getString("word"),
                startMs = obj.getLong("startMs"),
                durationMs = obj.getLong("durationMs")
            ))
        }
    } catch (e: Exception) {
        Log.e("CaptionEngine", "Failed to parse caption words: ${e.message}")
    }
    return words
}
