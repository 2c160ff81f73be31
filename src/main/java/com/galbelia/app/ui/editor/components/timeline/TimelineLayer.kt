package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.ui.graphics.Color

/**
 * All fields are read-only, so every edit goes through copy(), and data-class equality compares
 * every field, recursing into nestedLayers and the keyframes map. Two layers with the same id but
 * any other difference are therefore unequal. Only id, name, color and durationMs have no
 * defaults. Times are Long milliseconds. scale and opacityVal start at 100, while speed and volume
 * start at 1, so new values must match the scale of their own default. Outgoing and incoming
 * transitions use parallel field sets, the latter prefixed "incoming". keyframes, effectParams and
 * disabledEffects are keyed by plain strings, so a misspelled key just yields no entry.
 * nestedLayers holds layers of this same type, so a composition can nest to any depth.
 */
data class TimelineLayer(
    val id: String,
    val name: String,
    val color: Color, // Display color
    val durationMs: Long,
    val startTimeMs: Long = 0L,
    val mediaStartOffsetMs: Long = 0L,
    val sourceDurationMs: Long = 10000L,
    val uri: String? = null,
    val proxyUri: String? = null, // Path of the lower-resolution proxy media
    val isProxyActive: Boolean = false, // Whether the proxy media is used
    val isVisible: Boolean = true,
    val isAudioEnabled: Boolean = true,
    val isLocked: Boolean = false,
    val isSolo: Boolean = false,
    val effects: List<String> = emptyList(),
    val anchorX: Float = 0f,
    val anchorY: Float = 0f,
    val posX: Float = 0f,
    val posY: Float = 0f,
    val scale: Float = 100f,
    val rotationAngle: Float = 0f,
    val rotationX: Float = 0f,
    val rotationY: Float = 0f,
    val rotationZ: Float = 0f,
    val depthVal: Float = 0f,
    val is3DLayer: Boolean = false,
    val opacityVal: Float = 100f,
    val speed: Float = 1f,
    val keyframes: Map<String, List<Keyframe>> = emptyMap(), // Keyframes per property
    val parentLayerId: String? = null, // Id of the parent layer
    val isComposition: Boolean = false, // Nested composition (pre-comp) flag
    val nestedLayers: List<TimelineLayer> = emptyList(), // Layers inside the composition
    val preferredViewMode: TimelineViewMode = TimelineViewMode.LAYER_VIEW, // Layer grouping view mode
    val compositionRatio: String = "16:9", // Composition ratio
    val compositionWidth: Int = 1920,
    val compositionHeight: Int = 1080,
    val compositionFps: Int = 30,
    val compositionBgColor: Color = Color.Transparent,
    val compositionLengthMode: String = "Footage",
    val compositionCustomDurationMs: Long = 30000L, // Custom duration constraint

    // Multi-track stacking
    val trackIndex: Int = 0, // Row index in timeline tracks

    // Transitions
    val transitionId: String? = null,
    val transitionDurationMs: Long = 0L,
    val transitionAlignment: Int = 0,
    val transitionType: Int = 0,
    val isOutgoing: Boolean = false,
    val incomingTransitionId: String? = null,
    val incomingTransitionDurationMs: Long = 0L,
    val incomingTransitionAlignment: Int = 0,
    val incomingTransitionType: Int = 0,

    // Text layer properties
    val textVal: String = "Text",
    val textColor: Color = Color.White,
    val textSize: Float = 36f,
    val textAlignment: String = "Center",
    val textFontFamily: String = "SansSerif",
    val textFontStyle: String = "Normal",
    val textLetterSpacing: Float = 0f,
    val textLineHeight: Float = 1.2f,
    val textHasShadow: Boolean = false,
    val textStrokeColor: Color = Color.Transparent,
    val textStrokeWidth: Float = 0f,
    val textBgColor: Color = Color.Transparent,
    val textShadowColor: Color = Color.Black.copy(alpha = 0.85f),
    val textShadowRadius: Float = 5f,
    val textShadowDx: Float = 2.5f,
    val textShadowDy: Float = 2.5f,
    val textBgPaddingH: Float = 12f,
    val textBgPaddingV: Float = 6f,
    val textBgCornerRadius: Float = 8f,
    val textTransform: String = "None",
    val textUnderline: Boolean = false,
    val textStrikethrough: Boolean = false,

    // Audio parameters
    val volume: Float = 1f,
    val pan: Float = 0f,
    val fadeInMs: Long = 0L,
    val fadeOutMs: Long = 0L,
    val audioPeaks: List<Float> = emptyList(),

    // Captions
    val isCaptionLayer: Boolean = false,
    val captionWordByWord: Boolean = false, // Word-by-word highlighting
    val captionHighlightType: String = "None", // Highlight style
    val captionHighlightColor: Color = Color(0xFF8A2BE2), // Highlight background color
    val captionHighlightTextColor: Color = Color.White, // Highlight text color
    val textBgStyle: String = "Fill", // Style of the box behind the text
    val captionWordsJson: String = "", // Caption words as JSON

    // Effect parameter values
    val effectParams: Map<String, Float> = emptyMap(),

    // Effect name -> disabled state
    val disabledEffects: Map<String, Boolean> = emptyMap(),

    // FX controls: extra parameters and the control-value layouts that drive effect parameters
    val props: LayerProps = LayerProps(),
    val movements: List<ParameterMovement> = emptyList(),
    val activeLayout: CvLayout? = null
)
