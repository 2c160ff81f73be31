/*
 * Keeps the app's project list in memory as Compose snapshot state and mirrors its non-template
 * entries to a projects.json file in the app's files directory. init loads the file once and puts
 * saved projects ahead of the built-in templates. Each edit method changes the list first and then
 * asks for a debounced background save; saveProjectsToDiskImmediate writes on the caller's thread
 * instead. Both save paths serialize the list and write the file while holding the ProjectStore
 * monitor, so two writes never overlap. Each project's timeline layers are turned into JSON and
 * back by toJson and parseTimelineLayer, which recurse into nested layers.
 */
package com.galbelia.app.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineViewMode
import kotlinx.coroutines.launch

object ProjectStore {
    // Built-in templates; they are never written to disk.
    val projects = mutableStateListOf(
        ProjectItem("Cinematic Vlog", "16:9", "10:45", "Edited 2h ago", isTemplate = true),
        ProjectItem("TikTok Dance", "9:16", "0:15", "Edited 1d ago", isTemplate = true),
        ProjectItem("Travel Reel", "9:16", "0:30", "Edited 3d ago", isTemplate = true),
        ProjectItem("Gaming Highlight", "16:9", "5:20", "Edited 5d ago", isTemplate = true)
    )

    /**
     * Set only after the first load, so a later init call returns without reading the file again.
     */
    private var isInitialized = false
    /**
     * Holds the application context, not an activity context. Both save methods return without
     * writing while this is null (init not yet called) or already cleared.
     */
    private var contextRef: java.lang.ref.WeakReference<android.content.Context>? = null

    /**
     * With a SupervisorJob, a save coroutine that fails does not cancel the scope, so later saves
     * can still be launched on it.
     */
    private val ioScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob())
    /**
     * The most recently launched background save. It is kept only so that the next save request
     * can cancel it.
     */
    private var saveJob: kotlinx.coroutines.Job? = null

    /**
     * Reads and parses the file on the calling thread before returning.
     */
    fun init(context: Context) {
        if (isInitialized) return
        contextRef = java.lang.ref.WeakReference(context.applicationContext)
        loadProjectsFromDisk(context.applicationContext)
        isInitialized = true
    }

    private fun loadProjectsFromDisk(context: Context) {
        try {
            val file = java.io.File(context.filesDir, "projects.json")
            // With no file yet, the list keeps only the seeded templates.
            if (!file.exists()) return

            val jsonStr = file.readText()
            // The text is parsed before any entry is removed, so a file that is not a JSON array
            // leaves the list exactly as it was.
            val arr = org.json.JSONArray(jsonStr)
            // Any non-template entries are dropped so the loaded ones are not added twice.
            // Templates stay.
            projects.removeIf { !it.isTemplate }

            // Entries are gathered here and added in one step, so a failure partway through the
            // array adds none of them.
            val loaded = mutableListOf<ProjectItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // These four keys are required. getString throws when one is missing, and the
                // catch below then sets the whole file aside.
                val name = obj.getString("name")
                val ratio = obj.getString("ratio")
                val duration = obj.getString("duration")
                val timeAgo = obj.getString("timeAgo")
                // isNull is true both for an absent key and for a JSON null, so either one gives a
                // null videoUri.
                val videoUri = if (obj.isNull("videoUri")) null else obj.getString("videoUri")
                
                // Entries written without camera fields get the same defaults that
                // addOrUpdateProject uses: origin at a depth of 1000.
                val cameraPosX = obj.optDouble("cameraPosX", 0.0).toFloat()
                val cameraPosY = obj.optDouble("cameraPosY", 0.0).toFloat()
                val cameraPosZ = obj.optDouble("cameraPosZ", 1000.0).toFloat()
                val cameraOrbitX = obj.optDouble("cameraOrbitX", 0.0).toFloat()
                val cameraOrbitY = obj.optDouble("cameraOrbitY", 0.0).toFloat()
                val activeViewName = obj.optString("activeViewName", "Active Camera")

                val layersList = mutableListOf<TimelineLayer>()
                val jsonLayers = obj.optJSONArray("layers")
                if (jsonLayers != null) {
                    for (j in 0 until jsonLayers.length()) {
                        val lObj = jsonLayers.getJSONObject(j)
                        layersList.add(parseTimelineLayer(lObj))
                    }
                }
                loaded.add(ProjectItem(name, ratio, duration, timeAgo, videoUri, layersList, false, cameraPosX, cameraPosY, cameraPosZ, cameraOrbitX, cameraOrbitY, activeViewName))
            }
            // Loaded projects go in front of the templates and keep their order from the file.
            projects.addAll(0, loaded)
            Log.d("ProjectStore", "Successfully loaded ${loaded.size} projects from disk")
        } catch (e: Exception) {
            Log.e("ProjectStore", "Failed to load projects from disk", e)
            // The unreadable file is kept aside, so the next save does not write over the saved work.
            java.io.File(context.filesDir, "projects.json").renameTo(java.io.File(context.filesDir, "projects.json.bak"))
        }
    }

    /**
     * Only non-template entries are written, in list order, and each one gets a full copy of its
     * layers.
     */
    private fun serializeProjectsToJson(): String {
        val arr = org.json.JSONArray()
        val toSave = projects.filter { !it.isTemplate }
        for (p in toSave) {
            val obj = org.json.JSONObject()
            obj.put("name", p.name)
            obj.put("ratio", p.ratio)
            obj.put("duration", p.duration)
            obj.put("timeAgo", p.timeAgo)
            obj.put("videoUri", p.videoUri ?: org.json.JSONObject.NULL)
            // Floats are widened to Double so that put picks its numeric overload. The loader
            // narrows them back with toFloat(), and this round trip returns exactly the same
            // Float.
            obj.put("cameraPosX", p.cameraPosX.toDouble())
            obj.put("cameraPosY", p.cameraPosY.toDouble())
            obj.put("cameraPosZ", p.cameraPosZ.toDouble())
            obj.put("cameraOrbitX", p.cameraOrbitX.toDouble())
            obj.put("cameraOrbitY", p.cameraOrbitY.toDouble())
            obj.put("activeViewName", p.activeViewName)
            
            val jsonLayers = org.json.JSONArray()
            for (l in p.layers) {
                jsonLayers.put(toJson(l))
            }
            obj.put("layers", jsonLayers)
            arr.put(obj)
        }
        return arr.toString()
    }

    // Debounced save: a newer request cancels the pending one.
    fun saveProjectsToDisk(debounceMs: Long = 150L) {
        // Before init, or once the context has been collected, the request is dropped without any
        // message.
        val ctxRef = contextRef ?: return
        val ctx = ctxRef.get() ?: return
        // Cancelling works only while the earlier job is still inside delay. For example, calls at
        // 0, 50 and 100 ms with the default of 150 give a single write at about 250 ms.
        saveJob?.cancel()
        saveJob = ioScope.launch {
            // A debounceMs of zero or less starts the write at once, with no waiting window.
            if (debounceMs > 0) {
                kotlinx.coroutines.delay(debounceMs)
            }
            try {
                // The label is needed because a bare this inside launch refers to the coroutine
                // scope, which would not share the lock with saveProjectsToDiskImmediate.
                synchronized(this@ProjectStore) {
                    // The JSON string is built before the file is opened, so an exception during
                    // serialization leaves the previous file untouched.
                    val jsonStr = serializeProjectsToJson()
                    val file = java.io.File(ctx.filesDir, "projects.json")
                    file.writeText(jsonStr)
                }
                Log.d("ProjectStore", "Saved projects to disk in background")
            } catch (e: Exception) {
                Log.e("ProjectStore", "Failed to save projects to disk", e)
            }
        }
    }

    /**
     * This runs on the caller's thread and blocks it for the file write. The pending debounced
     * save is cancelled first; one already writing finishes first, as each write serializes the
     * list and writes it under the store's lock.
     */
    fun saveProjectsToDiskImmediate() {
        val ctxRef = contextRef ?: return
        val ctx = ctxRef.get() ?: return
        saveJob?.cancel()
        try {
            // Here this is ProjectStore itself, the same monitor that the background save locks.
            synchronized(this) {
                val jsonStr = serializeProjectsToJson()
                val file = java.io.File(ctx.filesDir, "projects.json")
                file.writeText(jsonStr)
            }
            Log.d("ProjectStore", "Saved projects to disk immediately")
        } catch (e: Exception) {
            Log.e("ProjectStore", "Failed to save projects to disk", e)
        }
    }

    /**
     * Saves the editor's state under a project name. It replaces an entry whose name matches, or
     * otherwise inserts a new one, and then schedules a debounced save.
     */
    fun addOrUpdateProject(
        name: String,
        ratio: String,
        duration: String,
        videoUri: String? = null,
        layers: List<TimelineLayer> = emptyList(),
        cameraPosX: Float = 0f,
        cameraPosY: Float = 0f,
        cameraPosZ: Float = 1000f,
        cameraOrbitX: Float = 0f,
        cameraOrbitY: Float = 0f,
        activeViewName: String = "Active Camera"
    ) {
        // A blank name, or the exact strings "New Project" or "unknown", is replaced with the next
        // free "Untitled Project N".
        val finalName = if (name.isBlank() || name == "New Project" || name == "unknown") {
            untitledName()
        } else name

        // The match ignores case, so saving as "travel reel" replaces "Travel Reel" and stores the
        // new casing as its name.
        val existingIndex = projects.indexOfFirst { it.name.lowercase() == finalName.lowercase() }
        // An updated template stays a template. Its changes then live only in memory, because
        // serialization skips templates.
        val isTemplateFlag = if (existingIndex >= 0) projects[existingIndex].isTemplate else false

        val item = ProjectItem(
            name = finalName,
            ratio = ratio,
            duration = duration,
            timeAgo = "Edited just now",
            videoUri = videoUri,
            layers = layers,
            isTemplate = isTemplateFlag,
            cameraPosX = cameraPosX,
            cameraPosY = cameraPosY,
            cameraPosZ = cameraPosZ,
            cameraOrbitX = cameraOrbitX,
            cameraOrbitY = cameraOrbitY,
            activeViewName = activeViewName
        )

        // An update keeps the entry's position in the list. A new project goes to the top.
        if (existingIndex >= 0) {
            projects[existingIndex] = item
        } else {
            projects.add(0, item)
        }
        saveProjectsToDisk()
    }

    /**
     * The generated number counts templates too, and goes up past names already taken. With the
     * four templates and no saved projects it is "Untitled Project 5".
     */
    fun untitledName(): String = generateSequence(projects.size + 1) { it + 1 }.map { "Untitled Project $it" }
        .first { candidate -> projects.none { it.name.lowercase() == candidate.lowercase() } }

    /**
     * Renames the first entry whose name matches oldName, ignoring case, and marks it as just
     * edited. If no entry matches, nothing changes and nothing is saved. The isTemplate flag is
     * carried over unchanged.
     */
    fun renameProject(oldName: String, newName: String) {
        val idx = projects.indexOfFirst { it.name.lowercase() == oldName.lowercase() }
        if (idx >= 0) {
            val item = projects[idx]
            projects[idx] = item.copy(name = newName, timeAgo = "Edited just now")
            saveProjectsToDisk()
        }
    }

    /**
     * Inserts a copy directly after the first entry whose name matches, ignoring case. The copy is
     * always a non-template, so duplicating a template creates a project that gets saved.
     */
    fun duplicateProject(name: String) {
        val idx = projects.indexOfFirst { it.name.lowercase() == name.lowercase() }
        if (idx >= 0) {
            val orig = projects[idx]
            var copyName = "${orig.name} Copy"
            var count = 1
            val baseName = copyName
            // Suffixes are tried in order, ignoring case. If "Reel Copy" and "Reel Copy 1" already
            // exist, the loop ends at "Reel Copy 2".
            while (projects.any { it.name.lowercase() == copyName.lowercase() }) {
                copyName = "$baseName ${count++}"
            }
            val newItem = orig.copy(name = copyName, timeAgo = "Edited just now", isTemplate = false)
            projects.add(idx + 1, newItem)
            saveProjectsToDisk()
        }
    }

    /**
     * Removes every entry whose name matches, ignoring case, templates included. A deleted
     * template comes back on the next start because the seeded list is rebuilt then. A save is
     * scheduled even when nothing was removed.
     */
    fun deleteProject(name: String) {
        projects.removeIf { it.name.lowercase() == name.lowercase() }
        saveProjectsToDisk()
    }

    // Colors are stored as the raw packed bits of the Compose Color value.
    internal fun toJson(l: TimelineLayer): org.json.JSONObject {
        // Builds one layer's JSON object with a key for every field that parseTimelineLayer reads.
        // It calls itself for each nested layer, so the whole composition tree ends up in one
        // object.
        val obj = org.json.JSONObject()
        obj.put("id", l.id)
        obj.put("name", l.name)
        // toLong reinterprets the ULong bits, so colors with the top bit set are written as
        // negative numbers. The toULong call in parseTimelineLayer restores the same bits.
        obj.put("color", l.color.value.toLong())
        obj.put("durationMs", l.durationMs)
        obj.put("startTimeMs", l.startTimeMs)
        obj.put("mediaStartOffsetMs", l.mediaStartOffsetMs)
        obj.put("sourceDurationMs", l.sourceDurationMs)
        // A null uri is written as JSON null, so the key is always present. The reader treats null
        // and a missing key the same way.
        obj.put("uri", l.uri ?: org.json.JSONObject.NULL)
        obj.put("isVisible", l.isVisible)
        obj.put("isAudioEnabled", l.isAudioEnabled)
        obj.put("isLocked", l.isLocked)
        obj.put("isSolo", l.isSolo)
        val effectsArr = org.json.JSONArray()
        for (e in l.effects) effectsArr.put(e)
        obj.put("effects", effectsArr)
        obj.put("anchorX", l.anchorX.toDouble())
        obj.put("anchorY", l.anchorY.toDouble())
        obj.put("posX", l.posX.toDouble())
        obj.put("posY", l.posY.toDouble())
        obj.put("scale", l.scale.toDouble())
        obj.put("rotationAngle", l.rotationAngle.toDouble())
        obj.put("rotationX", l.rotationX.toDouble())
        obj.put("rotationY", l.rotationY.toDouble())
        obj.put("rotationZ", l.rotationZ.toDouble())
        obj.put("depthVal", l.depthVal.toDouble())
        obj.put("is3DLayer", l.is3DLayer)
        obj.put("opacityVal", l.opacityVal.toDouble())
        obj.put("speed", l.speed.toDouble())
        
        val kfObj = org.json.JSONObject()
        // Each animated property tag becomes one array of keyframes, each holding its time, its
        // value and two Bézier control points.
        for ((tag, keyframes) in l.keyframes) {
            val kfArr = org.json.JSONArray()
            for (kf in keyframes) {
                val kfItem = org.json.JSONObject()
                kfItem.put("timeMs", kf.timeMs)
                kfItem.put("value", kf.value.toDouble())
                kfItem.put("cp1x", kf.cp1x.toDouble())
                kfItem.put("cp1y", kf.cp1y.toDouble())
                kfItem.put("cp2x", kf.cp2x.toDouble())
                kfItem.put("cp2y", kf.cp2y.toDouble())
                kfArr.put(kfItem)
            }
            kfObj.put(tag, kfArr)
        }
        obj.put("keyframes", kfObj)
        obj.put("isComposition", l.isComposition)
        val nestedArr = org.json.JSONArray()
        for (n in l.nestedLayers) {
            nestedArr.put(toJson(n))
        }
        obj.put("nestedLayers", nestedArr)
        // The enum is stored by its constant name, so renaming a constant makes older files fall
        // back to the default mode when they are read.
        obj.put("preferredViewMode", l.preferredViewMode.name)
        obj.put("compositionRatio", l.compositionRatio)
        obj.put("compositionWidth", l.compositionWidth)
        obj.put("compositionHeight", l.compositionHeight)
        obj.put("compositionFps", l.compositionFps)
        obj.put("compositionBgColor", l.compositionBgColor.value.toLong())
        obj.put("compositionLengthMode", l.compositionLengthMode)
        obj.put("compositionCustomDurationMs", l.compositionCustomDurationMs)
        obj.put("parentLayerId", l.parentLayerId ?: org.json.JSONObject.NULL)
        obj.put("trackIndex", l.trackIndex)
        obj.put("transitionId", l.transitionId ?: org.json.JSONObject.NULL)
        obj.put("transitionDurationMs", l.transitionDurationMs)
        obj.put("transitionAlignment", l.transitionAlignment)
        obj.put("transitionType", l.transitionType)
        obj.put("isOutgoing", l.isOutgoing)
        obj.put("incomingTransitionId", l.incomingTransitionId ?: org.json.JSONObject.NULL)
        obj.put("incomingTransitionDurationMs", l.incomingTransitionDurationMs)
        obj.put("incomingTransitionAlignment", l.incomingTransitionAlignment)
        obj.put("incomingTransitionType", l.incomingTransitionType)
        obj.put("textVal", l.textVal)
        obj.put("textColor", l.textColor.value.toLong())
        obj.put("textSize", l.textSize.toDouble())
        obj.put("textAlignment", l.textAlignment)
        obj.put("textFontFamily", l.textFontFamily)
        obj.put("textFontStyle", l.textFontStyle)
        obj.put("textLetterSpacing", l.textLetterSpacing.toDouble())
        obj.put("textLineHeight", l.textLineHeight.toDouble())
        obj.put("textHasShadow", l.textHasShadow)
        obj.put("textStrokeColor", l.textStrokeColor.value.toLong())
        obj.put("textStrokeWidth", l.textStrokeWidth.toDouble())
        obj.put("textBgColor", l.textBgColor.value.toLong())
        obj.put("textShadowColor", l.textShadowColor.value.toLong())
        obj.put("textShadowRadius", l.textShadowRadius.toDouble())
        obj.put("textShadowDx", l.textShadowDx.toDouble())
        obj.put("textShadowDy", l.textShadowDy.toDouble())
        obj.put("volume", l.volume.toDouble())
        obj.put("pan", l.pan.toDouble())
        obj.put("fadeInMs", l.fadeInMs)
        obj.put("fadeOutMs", l.fadeOutMs)
        val peaksArr = org.json.JSONArray()
        for (p in l.audioPeaks) peaksArr.put(p.toDouble())
        obj.put("audioPeaks", peaksArr)
        obj.put("isCaptionLayer", l.isCaptionLayer)
        obj.put("captionWordByWord", l.captionWordByWord)
        obj.put("captionHighlightType", l.captionHighlightType)
        obj.put("captionHighlightColor", l.captionHighlightColor.value.toLong())
        obj.put("captionHighlightTextColor", l.captionHighlightTextColor.value.toLong())
        obj.put("textBgStyle", l.textBgStyle)
        obj.put("captionWordsJson", l.captionWordsJson)
        val effectParamsObj = org.json.JSONObject()
        for (entry in l.effectParams.entries) {
            effectParamsObj.put(entry.key, entry.value.toDouble())
        }
        obj.put("effectParams", effectParamsObj)
        val disabledEffectsObj = org.json.JSONObject()
        for (entry in l.disabledEffects.entries) {
            disabledEffectsObj.put(entry.key, entry.value)
        }
        obj.put("disabledEffects", disabledEffectsObj)
        return obj
    }

    /**
     * Rebuilds a layer from the object that toJson wrote. id, name, color and durationMs are
     * required, and a missing one throws up to loadProjectsFromDisk. Every other field falls back
     * to a default when its key is absent, so files written before a field existed still load.
     */
    private fun parseTimelineLayer(obj: org.json.JSONObject): TimelineLayer {
        val id = obj.getString("id")
        val name = obj.getString("name")
        val color = androidx.compose.ui.graphics.Color(obj.getLong("color").toULong())
        val durationMs = obj.getLong("durationMs")
        val startTimeMs = obj.optLong("startTimeMs", 0L)
        val mediaStartOffsetMs = obj.optLong("mediaStartOffsetMs", 0L)
        // A layer without a stored source length is treated as 10000 ms long.
        val sourceDurationMs = obj.optLong("sourceDurationMs", 10000L)
        val uri = if (obj.isNull("uri")) null else obj.getString("uri")

        val isVisible = obj.optBoolean("isVisible", true)
        val isAudioEnabled = obj.optBoolean("isAudioEnabled", true)
        val isLocked = obj.optBoolean("isLocked", false)
        val isSolo = obj.optBoolean("isSolo", false)

        val effectsList = mutableListOf<String>()
        val effectsArr = obj.optJSONArray("effects")
        if (effectsArr != null) {
            for (i in 0 until effectsArr.length()) {
                effectsList.add(effectsArr.getString(i))
            }
        }

        val anchorX = obj.optDouble("anchorX", 0.0).toFloat()
        val anchorY = obj.optDouble("anchorY", 0.0).toFloat()
        val posX = obj.optDouble("posX", 0.0).toFloat()
        val posY = obj.optDouble("posY", 0.0).toFloat()
        // Scale and opacity default to 100 and speed to 1, values that leave the layer unchanged.
        val scale = obj.optDouble("scale", 100.0).toFloat()
        val rotationAngle = obj.optDouble("rotationAngle", 0.0).toFloat()
        val rotationX = obj.optDouble("rotationX", 0.0).toFloat()
        val rotationY = obj.optDouble("rotationY", 0.0).toFloat()
        val rotationZ = obj.optDouble("rotationZ", 0.0).toFloat()
        val depthVal = obj.optDouble("depthVal", 0.0).toFloat()
        val is3DLayer = obj.optBoolean("is3DLayer", false)
        val opacityVal = obj.optDouble("opacityVal", 100.0).toFloat()
        val speed = obj.optDouble("speed", 1.0).toFloat()

        val keyframesMap = mutableMapOf<String, MutableList<Keyframe>>()
        val kfObj = obj.optJSONObject("keyframes")
        if (kfObj != null) {
            val keys = kfObj.keys()
            while (keys.hasNext()) {
                val tag = keys.next()
                // getJSONArray throws if a tag maps to anything other than an array, which fails
                // the whole load.
                val kfArr = kfObj.getJSONArray(tag)
                val kfList = mutableListOf<Keyframe>()
                for (i in 0 until kfArr.length()) {
                    val kfItem = kfArr.getJSONObject(i)
                    kfList.add(
                        Keyframe(
                            timeMs = kfItem.getLong("timeMs"),
                            value = kfItem.getDouble("value").toFloat(),
                            cp1x = kfItem.optDouble("cp1x", 0.33).toFloat(),
                            cp1y = kfItem.optDouble("cp1y", 0.33).toFloat(),
                            cp2x = kfItem.optDouble("cp2x", 0.66).toFloat(),
                            cp2y = kfItem.optDouble("cp2y", 0.66).toFloat()
                        )
                    )
                }
                keyframesMap[tag] = kfList
            }
        }

        val isComposition = obj.optBoolean("isComposition", false)
        val nestedLayers = mutableListOf<TimelineLayer>()
        val nestedArr = obj.optJSONArray("nestedLayers")
        if (nestedArr != null) {
            for (i in 0 until nestedArr.length()) {
                val nestedObj = nestedArr.getJSONObject(i)
                // Nested layers are parsed with this same method, to any depth that toJson wrote.
                nestedLayers.add(parseTimelineLayer(nestedObj))
            }
        }

        val viewModeStr = obj.optString("preferredViewMode", TimelineViewMode.LAYER_VIEW.name)
        // An unknown or renamed mode name falls back to LAYER_VIEW instead of failing the load.
        val viewMode = try {
            TimelineViewMode.valueOf(viewModeStr)
        } catch (e: Exception) {
            TimelineViewMode.LAYER_VIEW
        }
        val compositionRatio = obj.optString("compositionRatio", "16:9")
        // A composition without stored settings defaults to 16:9 at 1920×1080 and 60 fps.
        val compositionWidth = obj.optInt("compositionWidth", 1920)
        val compositionHeight = obj.optInt("compositionHeight", 1080)
        val compositionFps = obj.optInt("compositionFps", 60)
        // has() is checked first because getLong throws on a missing key. The stored bits are
        // turned back into a Color with toULong.
        val compositionBgColor = if (obj.has("compositionBgColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("compositionBgColor").toULong())
        } else androidx.compose.ui.graphics.Color.Transparent
        val compositionLengthMode = obj.optString("compositionLengthMode", "Footage")
        val compositionCustomDurationMs = obj.optLong("compositionCustomDurationMs", 30000L)
        val parentId = if (obj.has("parentLayerId") && !obj.isNull("parentLayerId")) obj.getString("parentLayerId") else null
        val trackIndex = obj.optInt("trackIndex", 0)
        // As with uri, a missing key and JSON null both give a null transitionId.
        val transitionId = if (obj.isNull("transitionId")) null else obj.getString("transitionId")
        val transitionDurationMs = obj.optLong("transitionDurationMs", 0L)
        val transitionAlignment = obj.optInt("transitionAlignment", 0)
        val transitionType = obj.optInt("transitionType", 0)
        val isOutgoing = obj.optBoolean("isOutgoing", false)
        val incomingTransitionId = if (obj.has("incomingTransitionId") && !obj.isNull("incomingTransitionId")) obj.getString("incomingTransitionId") else null
        val incomingTransitionDurationMs = obj.optLong("incomingTransitionDurationMs", 0L)
        val incomingTransitionAlignment = obj.optInt("incomingTransitionAlignment", 0)
        val incomingTransitionType = obj.optInt("incomingTransitionType", 0)

        // Text layers without stored styling get white 36-point SansSerif text, centered, with a
        // line height of 1.2 and a drop shadow turned on.
        val textVal = obj.optString("textVal", "Text")
        val textColor = if (obj.has("textColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("textColor").toULong())
        } else androidx.compose.ui.graphics.Color.White
        val textSize = obj.optDouble("textSize", 36.0).toFloat()
        val textAlignment = obj.optString("textAlignment", "Center")
        val textFontFamily = obj.optString("textFontFamily", "SansSerif")
        val textFontStyle = obj.optString("textFontStyle", "Normal")
        val textLetterSpacing = obj.optDouble("textLetterSpacing", 0.0).toFloat()
        val textLineHeight = obj.optDouble("textLineHeight", 1.2).toFloat()
        val textHasShadow = obj.optBoolean("textHasShadow", true)
        val textStrokeColor = if (obj.has("textStrokeColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("textStrokeColor").toULong())
        } else androidx.compose.ui.graphics.Color.Transparent
        val textStrokeWidth = obj.optDouble("textStrokeWidth", 0.0).toFloat()
        val textBgColor = if (obj.has("textBgColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("textBgColor").toULong())
        } else androidx.compose.ui.graphics.Color.Transparent
        val textShadowColor = if (obj.has("textShadowColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("textShadowColor").toULong())
        } else androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.85f)
        val textShadowRadius = obj.optDouble("textShadowRadius", 5.0).toFloat()
        val textShadowDx = obj.optDouble("textShadowDx", 2.5).toFloat()
        val textShadowDy = obj.optDouble("textShadowDy", 2.5).toFloat()
        
        // Volume defaults to 1 and pan to 0, values that leave the audio level and balance as they
        // are.
        val volume = obj.optDouble("volume", 1.0).toFloat()
        val pan = obj.optDouble("pan", 0.0).toFloat()
        val fadeInMs = obj.optLong("fadeInMs", 0L)
        val fadeOutMs = obj.optLong("fadeOutMs", 0L)
        val audioPeaks = mutableListOf<Float>()
        val peaksArr = obj.optJSONArray("audioPeaks")
        if (peaksArr != null) {
            for (i in 0 until peaksArr.length()) {
                audioPeaks.add(peaksArr.getDouble(i).toFloat())
            }
        }
        
        val isCaptionLayer = obj.optBoolean("isCaptionLayer", false)
        val captionWordByWord = obj.optBoolean("captionWordByWord", false)
        val captionHighlightType = obj.optString("captionHighlightType", "None")
        val captionHighlightColor = if (obj.has("captionHighlightColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("captionHighlightColor").toULong())
        } else androidx.compose.ui.graphics.Color(0xFF8A2BE2)
        val captionHighlightTextColor = if (obj.has("captionHighlightTextColor")) {
            androidx.compose.ui.graphics.Color(obj.getLong("captionHighlightTextColor").toULong())
        } else androidx.compose.ui.graphics.Color.White
        val textBgStyle = obj.optString("textBgStyle", "Fill")
        // Caption word timings stay a raw JSON string here, and this method does not parse them.
        val captionWordsJson = obj.optString("captionWordsJson", "")
        val effectParamsMap = mutableMapOf<String, Float>()
        val effectParamsObj = obj.optJSONObject("effectParams")
        if (effectParamsObj != null) {
            val keys = effectParamsObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getDouble throws if a parameter is not a number, and that fails the whole load.
                effectParamsMap[key] = effectParamsObj.getDouble(key).toFloat()
            }
        }
        val disabledEffectsMap = mutableMapOf<String, Boolean>()
        val disabledEffectsObj = obj.optJSONObject("disabledEffects")
        if (disabledEffectsObj != null) {
            val keys = disabledEffectsObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                disabledEffectsMap[key] = disabledEffectsObj.getBoolean(key)
            }
        }

        // Each field is passed by name, so every value read above reaches the matching
        // TimelineLayer property.
        return TimelineLayer(
            id = id,
            name = name,
            color = color,
            durationMs = durationMs,
            startTimeMs = startTimeMs,
            mediaStartOffsetMs = mediaStartOffsetMs,
            sourceDurationMs = sourceDurationMs,
            uri = uri,
            isVisible = isVisible,
            isAudioEnabled = isAudioEnabled,
            isLocked = isLocked,
            isSolo = isSolo,
            effects = effectsList,
            anchorX = anchorX,
            anchorY = anchorY,
            posX = posX,
            posY = posY,
            scale = scale,
            rotationAngle = rotationAngle,
            rotationX = rotationX,
            rotationY = rotationY,
            rotationZ = rotationZ,
            depthVal = depthVal,
            is3DLayer = is3DLayer,
            opacityVal = opacityVal,
            speed = speed,
            keyframes = keyframesMap,
            parentLayerId = parentId,
            isComposition = isComposition,
            nestedLayers = nestedLayers,
            preferredViewMode = viewMode,
            compositionRatio = compositionRatio,
            compositionWidth = compositionWidth,
            compositionHeight = compositionHeight,
            compositionFps = compositionFps,
            compositionBgColor = compositionBgColor,
            compositionLengthMode = compositionLengthMode,
            compositionCustomDurationMs = compositionCustomDurationMs,
            trackIndex = trackIndex,
            transitionId = transitionId,
            transitionDurationMs = transitionDurationMs,
            transitionAlignment = transitionAlignment,
            transitionType = transitionType,
            isOutgoing = isOutgoing,
            incomingTransitionId = incomingTransitionId,
            incomingTransitionDurationMs = incomingTransitionDurationMs,
            incomingTransitionAlignment = incomingTransitionAlignment,
            incomingTransitionType = incomingTransitionType,
            textVal = textVal,
            textColor = textColor,
            textSize = textSize,
            textAlignment = textAlignment,
            textFontFamily = textFontFamily,
            textFontStyle = textFontStyle,
            textLetterSpacing = textLetterSpacing,
            textLineHeight = textLineHeight,
            textHasShadow = textHasShadow,
            textStrokeColor = textStrokeColor,
            textStrokeWidth = textStrokeWidth,
            textBgColor = textBgColor,
            textShadowColor = textShadowColor,
            textShadowRadius = textShadowRadius,
            textShadowDx = textShadowDx,
            textShadowDy = textShadowDy,
            volume = volume,
            pan = pan,
            fadeInMs = fadeInMs,
            fadeOutMs = fadeOutMs,
            audioPeaks = audioPeaks,
            isCaptionLayer = isCaptionLayer,
            captionWordByWord = captionWordByWord,
            captionHighlightType = captionHighlightType,
            captionHighlightColor = captionHighlightColor,
            captionHighlightTextColor = captionHighlightTextColor,
            textBgStyle = textBgStyle,
            captionWordsJson = captionWordsJson,
            effectParams = effectParamsMap,
            disabledEffects = disabledEffectsMap
        )
    }
}
