/*
 * Serializable set of layer kinds, where NULL is an ordinary constant.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
enum class LayerType {
    VIDEO, AUDIO, IMAGE, TEXT, SHAPE, ADJUSTMENT, NULL
}
