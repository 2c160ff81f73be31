@file:JvmName("FilterAdjustmentsPanelKt")

package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import coil.ImageLoader
import com.galbelia.app.filters.FilterCategory

// Top-level helpers for the filter adjustments panel: state readers, a property-key and value lookup keyed by
// adjustment label, a reset routine, and the lazy-list item builders with their click handlers.

internal fun getCategory(state: androidx.compose.runtime.MutableState<FilterCategory>): FilterCategory = state.value

internal fun getCategoryName(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * Maps a panel label to the bare property key that callers join as "${prefix}_key". Any label not
 * listed, including a misspelt one, falls back to "temperature" instead of failing, so new labels
 * must be added here and in getPropValue together.
 */
private fun getPropKey(label: String) = when (label) {
    "Filter Strength" -> "filterIntensity"
    "Exposure" -> "exposure"
    "Brightness" -> "brightness"
    "Contrast" -> "contrast"
    "Saturation" -> "saturation"
    "Shadows" -> "shadows"
    "Highlights" -> "highlights"
    "Sharpen" -> "sharpen"
    "Temperature" -> "temperature"
    "Tint" -> "tint"
    "Whites" -> "whites"
    "Blacks" -> "blacks"
    else -> "temperature"
}

/**
 * Uses the same label set and the same "temperature" fallback as getPropKey, so a key and its
 * value always stay paired for any label.
 */
private fun getPropValue(
    label: String, temp: Float, tint: Float, exposure: Float, brightness: Float,
    contrast: Float, saturation: Float, highlights: Float, shadows: Float,
    whites: Float, blacks: Float, sharpen: Float, filterIntensity: Float
) = when (label) {
    "Filter Strength" -> filterIntensity
    "Exposure" -> exposure
    "Brightness" -> brightness
    "Contrast" -> contrast
    "Saturation" -> saturation
    "Shadows" -> shadows
    "Highlights" -> highlights
    "Sharpen" -> sharpen
    "Temperature" -> temp
    "Tint" -> tint
    "Whites" -> whites
    "Blacks" -> blacks
    else -> temp
}

private fun resetAll(
    apply: () -> Unit,
    set: (String, Float) -> Unit,
    prefix: String
) {
    // apply() runs before any value is reset, so whatever it does sees the values from before the
    // reset.
    apply()
    set("${prefix}_filterType", 0f)
    set("${prefix}_filterIntensity", 1f)
    set("${prefix}_exposure", 0f)
    set("${prefix}_brightness", 0f)
    set("${prefix}_contrast", 1f)
    set("${prefix}_saturation", 1f)
    set("${prefix}_shadows", 0f)
    set("${prefix}_highlights", 0f)
    set("${prefix}_sharpen", 0f)
    set("${prefix}_temperature", 0f)
    set("${prefix}_tint", 0f)
    set("${prefix}_whites", 0f)
    set("${prefix}_blacks", 0f)
}

/**
 * Same order as resetAll: apply() first, then the single write.
 */
private fun filterStrengthChangeLambda(apply: () -> Unit, set: (String, Float) -> Unit, k: String, v: Float) { apply(); set(k, v) }

private fun filterPanelItemsLambda(
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    selectedCategory: MutableState<FilterCategory>,
    filters: List<FrameFilterSpec>,
    selectedFilterType: Int,
    set: (String, Float) -> Unit,
    prefix: String,
    uri: String?,
    imageLoader: ImageLoader,
    filterIntensity: Float,
    onFilterIntensityChange: (Float) -> Unit,
    onFilterIntensityChangeFinished: (Float) -> Unit,
    apply: () -> Unit,
    applyFilterState: MutableState<Float>,
    isVertical: Boolean,
    onOrientationChange: (Boolean) -> Unit,
    temp: Float,
    tint: Float,
    exposure: Float,
    brightness: Float,
    contrast: Float,
    saturation: Float,
    highlights: Float,
    shadows: Float,
    whites: Float,
    blacks: Float,
    sharpen: Float
): LazyListScope.() -> Unit = {
    item {
        // The branch below compares selectedTab with the literal "Filters", so this option text
        // must match it exactly. Any other value shows the Adjustment items.
        PanelTabs(options = listOf("Filters", "Adjustment"), selectedOption = selectedTab, onOptionSelected = onTabSelected)
    }
    if (selectedTab == "Filters") {
        item {
            // The chosen category is written straight into the caller's MutableState, so the
            // selector never holds its own copy.
            FilterCategorySelector(selectedCategory = getCategory(selectedCategory)) { newCat ->
                selectedCategory.value = newCat
            }
        }
        item {
            // The chosen index is stored as a Float under the shared filterType key. For example,
            // index 3 is stored as 3.0f.
            PremiumFilterList(
                filters = filters, selectedFilterType = selectedFilterType,
                onFilterSelected = { index -> set("${prefix}_filterType", index.toFloat()) },
                sampleUri = uri, imageLoader = imageLoader
            )
        }
        item {
            // On apply, the current filter type is written again after apply() runs.
            PremiumFilterStrengthSlider(
                selectedFilterType = selectedFilterType,
                filterIntensity = filterIntensity, onFilterIntensityChange = onFilterIntensityChange,
                onFilterIntensityChangeFinished = onFilterIntensityChangeFinished,
                onApply = { apply(); set("${prefix}_filterType", selectedFilterType.toFloat()) },
                apply = applyFilterState
            )
        }
    } else {
        item {
            // The orientation toggle is built only on the Adjustment tab.
            ModernOrientationToggle(isVertical = isVertical, onToggle = onOrientationChange)
        }
        item { PremiumAdjustmentSlider(label = "Temperature", value = temp, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { set("${prefix}_temperature", temp) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Tint", value = tint, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { set("${prefix}_tint", tint) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Exposure", value = exposure, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_exposure", exposure) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Brightness", value = brightness, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_brightness", brightness) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Contrast", value = contrast, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_contrast", contrast) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Saturation", value = saturation, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_saturation", saturation) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Highlights", value = highlights, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_highlights", highlights) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Shadows", value = shadows, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_shadows", shadows) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Whites", value = whites, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_whites", whites) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Blacks", value = blacks, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_blacks", blacks) }, apply = applyFilterState) }
        item { PremiumAdjustmentSlider(label = "Sharpen", value = sharpen, currentPrefix = prefix, onValueChange = { onFilterIntensityChange(it) }, onValueChangeFinished = onFilterIntensityChangeFinished, onApply = { apply(); set("${prefix}_sharpen", sharpen) }, apply = applyFilterState) }
    }
}

private fun filterApplyLambda(
    imageUris: List<String>, apply: () -> Unit,
    applyContrast: ((String, Int, Float, Float, Float, Float) -> Unit)?,
    prefix: String, selectedFilterType: Int,
    temp: Float, tint: Float, exposure: Float, brightness: Float
) {
    // With no image URIs, nothing runs, not even apply(). When applyContrast is null, only apply()
    // runs.
    if (imageUris.isNotEmpty()) {
        apply()
        applyContrast?.invoke(prefix, selectedFilterType, temp, tint, exposure, brightness)
    }
}
