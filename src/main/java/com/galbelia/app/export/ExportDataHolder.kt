package com.galbelia.app.export

// Holds project duration, layer data and composition settings for export
object ExportDataHolder {
    /**
     * These values are process-wide and persist until they are overwritten.
     */
    var projectDurationMs: Long = 0L
    var layersJson: String = ""
    var effectParamsJson: String = ""
    var disabledEffectsJson: String = ""
    var compWidth: Int = 1920
    var compHeight: Int = 1080
    var compBgColor: Long = 0xFF000000 // Opaque black

}
