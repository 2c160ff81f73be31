/*
 * Serializable enum of five aspect ratios, each named width then height.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
enum class AspectRatio {
    RATIO_16_9, RATIO_9_16, RATIO_1_1, RATIO_4_3, RATIO_21_9
}
