package com.galbelia.app.filters

/** Categories used to group filter presets. */
enum class FilterCategory(val displayName: String) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering changes anything stored by
     * ordinal.
     */
    CINEMATIC("Cinematic"),
    LANDSCAPE("Landscape"),
    RETRO("Retro"),
    VIBE("Vibe")
}
