package com.galbelia.app.ui.editor.components.timeline

/**
 * A control-value layout: it drives one effect parameter ([targetParameterId]) of the FX controls
 * panel through its [motions]. [effects] names the effect it belongs to.
 */
data class CvLayout(
    val id: String,
    val targetParameterId: String,
    val x3DPos: Float,
    val y3DPos: Float,
    val z3DPos: Float,
    val scale3DPos: Float,
    val opacity: Float,
    val mask: String,
    val effects: String,
    val motions: List<ParameterMovement>
)

/** One modulation of a linked parameter: a waveform around [bias], or the curve of [points]. */
data class ParameterMovement(
    val id: String,
    val waveform: CvWaveform,
    val amplitude: Float,
    val depth: Float,
    val phase: Float,
    val bias: Float,
    val expression: String,
    val points: List<CvAnimationPoint>,
    // The parameter key and effect name the movement drives; empty until linked to a layout
    val linkedParamKey: String = "",
    val linkedEffectName: String = ""
)

enum class CvWaveform { SINE }

/** A point of a movement's curve. */
data class CvAnimationPoint(val t1: Float, val t2: Float, val m: Float)
