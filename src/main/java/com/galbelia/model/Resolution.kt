/*
 * Serializable choice among three output resolutions, encoded by constant name.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
enum class Resolution {
    P_720, P_1080, P_4K
}
