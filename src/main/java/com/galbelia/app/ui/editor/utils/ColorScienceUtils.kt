/*
 * Estimates white-balance temperature and tint from one RGB color: it converts the color to XYZ,
 * takes its xy chromaticity and measures how far that lies from the D65 white point, clamping each
 * result to -100..100.
 */
package com.galbelia.app.ui.editor.utils

/**
 * Automatikus fehéregyensúly: hőmérséklet és tint becslése egy RGB színből,
 * a D65 fehérponthoz viszonyítva, -100..100 tartományban.
 */
fun calculateWhiteBalance(r: Float, g: Float, b: Float): Pair<Float, Float> {
    val X = 0.4124564f * r + 0.3575761f * g + 0.1804375f * b
    val Y = 0.2126729f * r + 0.7151522f * g + 0.0721750f * b
    val Z = 0.0193339f * r + 0.1191920f * g + 0.9503041f * b
    val sum = X + Y + Z
    
    var temperature = 0f
    var tint = 0f
    
    // A zero or negative sum, such as pure black, skips the estimate and returns (0, 0).
    if (!(sum <= 0f)) {
        val x = X / sum
        val y = Y / sum
        
        val d65_x = 0.31271f
        
        val dX = x - d65_x
        val rawTemperature = if (dX > 0f) {
            -dX / 0.05f
        } else {
            -dX / 0.10f
        }
        // Chromaticity to the right of the white point's x counts as warm and gives a negative
        // value, e.g. x = 0.33 gives raw -0.346 and temperature -22.5.
        temperature = (rawTemperature * 65f).coerceIn(-100f, 100f)
        
        // Alkalmazva a chromatic adaptation-t a warmed x korrigált pozíciójára
        val warmedX = if (rawTemperature < 0f) {
            d65_x - (rawTemperature * 0.10f)
        } else {
            d65_x - (rawTemperature * 0.05f)
        }
        
        val d65_on_planckian = 2.87f * warmedX - 3.0f * warmedX * warmedX - 0.27509508f
        
        val dY = y - d65_on_planckian
        tint = if (dY < 0f) {
            (-dY / 0.05f) * 65f
        } else {
            (-dY / 0.05f) * 65f
        }
        tint = tint.coerceIn(-100f, 100f)
    }
    return Pair(temperature, tint)
}
