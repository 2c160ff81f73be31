/*
 * Stand-in for the native engine (library galbelia_core_v2), a renderer that is not rebuilt here.
 * It is a Robolectric shadow of com.galbelia.app.native_.NativeEngine (listed in
 * src/test/resources/robolectric.properties, whose instrumentedPackages turn System.loadLibrary
 * into a no-op): it keeps what the app hands the engine and answers from that. It draws nothing.
 */
package com.galbelia.stubs

import com.galbelia.app.native_.NativeEngine
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(NativeEngine::class)
class ShadowNativeEngine {
    companion object {
        var initialized = false
        val layers = mutableListOf<String>()

        @Resetter
        @JvmStatic
        fun reset() {
            initialized = false
            layers.clear()
        }
    }

    @Implementation
    fun initEngine() {
        initialized = true
    }

    @Implementation
    fun getEngineStatus(): String =
        if (initialized) "stand-in engine ready, ${layers.size} layers" else "stand-in engine not initialized"

    @Implementation
    fun addLayer(layerId: String) {
        if (layerId !in layers) layers.add(layerId)
    }

    @Implementation
    fun removeLayer(layerId: String) {
        layers.remove(layerId)
    }

    /** Captions from the WAV it is handed: one segment per stretch of sound (SoundStretches). */
    @Implementation
    fun transcribeAudio(modelPath: String, wavPath: String, languageCode: String): String =
        SoundStretches.transcribe(modelPath, wavPath)
}
