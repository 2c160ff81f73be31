package com.galbelia.app.ui.editor.components.timeline

/** One effect of a layer's stack as the FX controls panel lists it. */
data class EffectItem(
    val name: String,
    val category: String,
    val isEnabled: Boolean,
    val isExpanded: Boolean,
    val params: Map<String, Float>
)

/** The kind of a layer, as far as the FX controls panel tells them apart. */
enum class TimelineLayerType { MEDIA, TEXT }

/** A layer's extra parameters, such as the control-value link the FX controls panel records. */
data class LayerProps(val additionalParams: Map<String, Any> = emptyMap())
