/*
 * Exposes the native core library to Kotlin as a singleton whose functions are all external, so
 * every body lives in the library loaded by the init block. Most calls take a layer id string and
 * pass per-layer values such as transforms, effects, time ranges and audio settings. Others act on
 * the whole engine or its 3D camera, and a few getters read values back. These are instance
 * members of an object, not @JvmStatic, so each native function receives the singleton as its this
 * argument. Under JNI's default name lookup, the underscore in the native_ package is mangled as
 * _1.
 */
package com.galbelia.app.native_

import android.view.Surface

object NativeEngine {
    /**
     * This runs on first access to the object, before any external call can resolve. If the
     * library is missing, System.loadLibrary throws UnsatisfiedLinkError, and later accesses to
     * the object fail because its initialization never completed.
     */
    init { System.loadLibrary("galbelia_core_v2") }

    external fun transcribeAudio(modelPath: String, wavPath: String, languageCode: String): String

    /**
     * Both Ints are raw descriptor numbers handed across as they are. Nothing in this file opens,
     * duplicates or closes them, and the Boolean is the only outcome returned.
     */
    external fun extractAudio(inFd: Int, outFd: Int): Boolean

    external fun initEngine()
    external fun setOutputSurface(surface: Surface?)
    external fun play()
    external fun pause()
    external fun seek(layerId: String, timeMs: Long)
    external fun refreshPreview(currentTimeMs: Long)
    external fun setProxyVideoPath(layerId: String, fd: Int)
    external fun setViewportSize(w: Int, h: Int)
    external fun setPreviewQuality(quality: Float)
    external fun setPreviewFps(fps: Int)
    external fun setVideoPath(layerId: String, fd: Int)
    external fun setVideoSurface(layerId: String, surface: Surface?)
    external fun setStaticPath(layerId: String, path: String)
    external fun addLayer(layerId: String)
    external fun removeLayer(layerId: String)
    /**
     * The array is passed in the caller's order, and this file does not check that the ids are
     * distinct or were added with addLayer.
     */
    external fun setLayerOrder(layerIds: Array<String>)
    external fun setLayerTransformParams(
        layerId: String,
        posX: Float, posY: Float,
        scale: Float,
        rotationAngle: Float,
        opacity: Float,
        anchorX: Float, anchorY: Float
    )
    external fun setLayer3DTransformParams(
        layerId: String,
        rotX: Float, rotY: Float, rotZ: Float,
        depthZ: Float,
        viewRotX: Float, viewRotY: Float,
        orbitZoomScale: Float,
        is3D: Boolean
    )
    external fun setTileParams(
        layerId: String,
        widthScale: Float, heightScale: Float,
        mirrorEdges: Int,
        offsetX: Float, offsetY: Float
    )
    external fun setLayerTransitionParams(
        layerId: String, transitionId: String, durationMs: Long,
        alignment: Int, transitionType: Int, isOutgoing: Boolean
    )
    external fun setLayerIncomingTransitionParams(
        layerId: String, transitionId: String, durationMs: Long,
        alignment: Int, transitionType: Int
    )
    /**
     * These three values are Long milliseconds by name, like the arguments of seek and
     * refreshPreview. The getters getBufferedPositionUs and getGlobalTimeUs return values named in
     * microseconds, which are a factor of 1000 apart, so 2500 ms corresponds to 2500000 us.
     */
    external fun setTrackRange(layerId: String, startMs: Long, durationMs: Long, offsetMs: Long)
    external fun setPlaybackSpeed(layerId: String, speed: Float)
    external fun setEffectParams(
        layerId: String,
        effectType: Int,
        blurRadius: Float,
        blurDirX: Float,
        blurDirY: Float,
        repeatEdge: Int,
        blurChannels: Int,
        brightness: Float,
        contrast: Float,
        saturation: Float
    )
    /**
     * The four arrays cross as separate JNI arrays, and nothing on this side checks that their
     * lengths agree.
     */
    external fun setEffectPasses(
        layerId: String,
        effectTypes: IntArray,
        params1: FloatArray,
        params2: FloatArray,
        params3: FloatArray
    )
    external fun setFilterAndAdjustParams(
        layerId: String,
        filterType: Int,
        filterIntensity: Float,
        exposure: Float,
        shadows: Float,
        highlights: Float,
        sharpen: Float,
        temperature: Float,
        tint: Float,
        whites: Float,
        blacks: Float
    )
    external fun setChromaticAberrationParams(layerId: String, splitAmount: Float, angle: Float)
    external fun setDigitalGlitchParams(layerId: String, displacement: Float, contrast: Float, blockHeight: Float)
    external fun setCcBenderParams(layerId: String, jitterAmount: Float, wiggleFreq: Float, jitterHeight: Float)
    external fun setVhsStaticParams(layerId: String, noiseIntensity: Float, scanlineIntensity: Float)
    external fun setBoxBlurParams(layerId: String, radius: Float, passes: Int, channels: Int)
    external fun setLensBlurParams(layerId: String, radius: Float)
    external fun setDirectionalBlurParams(layerId: String, length: Float, angle: Float)
    external fun setGaussianBlurParams(layerId: String, radius: Float, dirX: Float, dirY: Float)
    external fun setScanlineGlitchParams(layerId: String, waviness: Float, speed: Float)
    external fun setShapeParams(
        layerId: String,
        shapeType: Int,
        r: Float,
        g: Float,
        b: Float,
        a: Float,
        shapeW: Float,
        shapeH: Float
    )
    external fun setBgColor(r: Float, g: Float, b: Float, a: Float)
    external fun setZOrder(layerId: String, zOrder: Int)
    external fun setAudioEnabled(layerId: String, enabled: Boolean)
    external fun setLayerAudioParams(layerId: String, volume: Float, pan: Float, fadeInMs: Float, fadeOutMs: Float)
    external fun nativeUpdateCamera3D(deltaRotX: Float, deltaRotY: Float, panX: Float, panY: Float, zoomFactor: Float)
    external fun nativeSetCamera3DOrbit(rotX: Float, rotY: Float)
    external fun nativeSetCamera3DFov(fovDeg: Float)
    external fun nativeSetCamera3DDoF(focusDistance: Float, apertureBlur: Float)
    external fun nativeResetCamera3D()
    external fun nativeSetThreeDPanelActive(active: Boolean)
    external fun nativeSetSelectedLayerId(layerId: String)
    external fun nativeSetEnvGridParams(showGrid: Boolean, showAxes: Boolean, gridDensity: Float)
    external fun nativeSetCompositionSize(width: Int, height: Int)
    external fun nativeSetAdvCameraParams(
        autoDamping: Boolean,
        targetTracking: Boolean,
        showFrustumCone: Boolean,
        showClipLabels: Boolean = false,
        showCameraGizmo: Boolean = false
    )
    external fun nativeSetSceneCameraPosition(posX: Float, posY: Float, posZ: Float)
    external fun nativeSetSceneCameraRotation(rotX: Float, rotY: Float, rotZ: Float)

    /**
     * The return type is nullable, so a null from native code reaches Kotlin without an exception,
     * and callers must test for it before indexing.
     */
    external fun getPixelPickResult(): IntArray?
    external fun requestPixelPick(x: Float, y: Float)
    external fun getEngineStatus(): String
    external fun getBufferedPositionUs(layerId: String): Long
    external fun getGlobalTimeUs(): Long
    external fun markDirty()
}
