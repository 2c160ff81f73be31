package com.galbelia.app.ui.editor.components.panels.text

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TextControlPanelTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Tabs sit at the top of the panel's scrolling column, so it goes back up first. */
    private fun tab(name: String) {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, -10_000f) }
        click(name)
    }

    @Test
    fun eachPropertyGroupReachesTheCaptionLayer() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val start = TimelineLayer(id = "caption_1", name = "c", color = Color.Yellow, durationMs = 1000L, isCaptionLayer = true)
        var layer by mutableStateOf(start)
        var saves = 0
        fun edit(change: TimelineLayer.() -> TimelineLayer) { layer = layer.change() }
        // Wired the way the editor's panels host hands the panel the selected layer.
        activity.setContent {
            val l = layer
            TextControlPanel(
                textVal = l.textVal, onTextChange = { v -> edit { copy(textVal = v) } }, onEditTrigger = {},
                textColor = l.textColor, onColorChange = { v -> edit { copy(textColor = v) } },
                fontSize = l.textSize, onSizeChange = { v -> edit { copy(textSize = v) } },
                textAlignment = l.textAlignment, onAlignmentChange = { v -> edit { copy(textAlignment = v) } },
                textFontFamily = l.textFontFamily, onFontFamilyChange = { v -> edit { copy(textFontFamily = v) } },
                textFontStyle = l.textFontStyle, onFontStyleChange = { v -> edit { copy(textFontStyle = v) } },
                letterSpacing = l.textLetterSpacing, onLetterSpacingChange = { v -> edit { copy(textLetterSpacing = v) } },
                lineHeight = l.textLineHeight, onLineHeightChange = { v -> edit { copy(textLineHeight = v) } },
                hasShadow = l.textHasShadow, onHasShadowChange = { v -> edit { copy(textHasShadow = v) } },
                strokeColor = l.textStrokeColor, onStrokeColorChange = { v -> edit { copy(textStrokeColor = v) } },
                strokeWidth = l.textStrokeWidth, onStrokeWidthChange = { v -> edit { copy(textStrokeWidth = v) } },
                bgColor = l.textBgColor, onBgColorChange = { v -> edit { copy(textBgColor = v) } },
                shadowColor = l.textShadowColor, onShadowColorChange = { v -> edit { copy(textShadowColor = v) } },
                shadowRadius = l.textShadowRadius, onShadowRadiusChange = { v -> edit { copy(textShadowRadius = v) } },
                shadowDx = l.textShadowDx, onShadowDxChange = { v -> edit { copy(textShadowDx = v) } },
                shadowDy = l.textShadowDy, onShadowDyChange = { v -> edit { copy(textShadowDy = v) } },
                posX = l.posX, onPosXChange = { v -> edit { copy(posX = v) } },
                posY = l.posY, onPosYChange = { v -> edit { copy(posY = v) } },
                rotation = l.rotationAngle, onRotationChange = { v -> edit { copy(rotationAngle = v) } },
                opacity = l.opacityVal, onOpacityChange = { v -> edit { copy(opacityVal = v) } },
                onDismiss = {}, onSaveToHistory = { saves++ },
                style = TextLayerStyle(l.textBgPaddingH, l.textBgPaddingV, l.textBgCornerRadius, l.textTransform, l.textUnderline,
                    l.textStrikethrough, l.isCaptionLayer, l.captionWordByWord, l.captionHighlightType, l.captionHighlightColor,
                    l.captionHighlightTextColor, l.textBgStyle),
                onTextBgPaddingHChange = { v -> edit { copy(textBgPaddingH = v) } },
                onTextBgPaddingVChange = { v -> edit { copy(textBgPaddingV = v) } },
                onTextBgCornerRadiusChange = { v -> edit { copy(textBgCornerRadius = v) } },
                onTextTransformChange = { v -> edit { copy(textTransform = v) } },
                onUnderlineChange = { v -> edit { copy(textUnderline = v) } },
                onStrikethroughChange = { v -> edit { copy(textStrikethrough = v) } },
                onHighlightTypeChange = { v -> edit { copy(captionHighlightType = v) } },
                onHighlightColorChange = { v -> edit { copy(captionHighlightColor = v) } },
                onHighlightTextColorChange = { v -> edit { copy(captionHighlightTextColor = v) } },
                onTextBgStyleChange = { v -> edit { copy(textBgStyle = v) } }
            )
        }

        click("Warp") // the caption layer opens on "Caption Style"
        tab("Font")
        rule.onNode(hasSetTextAction()).performTextReplacement("Hello world")
        click("System Fonts"); click("Serif"); click("Bold")
        tab("Style")
        click("ABC"); click("U")
        tab("Spacing"); click("Right")
        tab("Animation"); click("Highlight")
        assertEquals(start.copy(textVal = "Hello world", textFontFamily = "Serif", textFontStyle = "Bold", textTransform = "Uppercase",
            textUnderline = true, textAlignment = "Right", textBgStyle = "Warp", captionHighlightType = "Highlight"), layer)
        assertEquals(7, saves) // one per change above, the text's keystrokes aside

        tab("Cap Preset"); click("Tiktok Active")
        val preset = captionPresetsList.first()
        assertEquals(listOf(preset.textColor, preset.textStrokeColor, preset.captionHighlightTextColor),
            listOf(layer.textColor, layer.textStrokeColor, layer.captionHighlightTextColor))
        assertEquals(listOf(preset.textStrokeWidth, preset.textFontFamily, preset.captionHighlightType),
            listOf(layer.textStrokeWidth, layer.textFontFamily, layer.captionHighlightType))

        click("Reset All")
        assertEquals(listOf("Text", "SansSerif", "Normal"), listOf(layer.textVal, layer.textFontFamily, layer.textFontStyle))

        // A custom colour: the picker opens from the Style tab and its Apply saves and closes it.
        tab("Style")
        rule.onAllNodesWithContentDescription("Custom Color")[0].performClick()
        rule.onNodeWithText("Text Color Picker").assertExists()
        rule.onNodeWithText("Apply").performClick()
        rule.onNodeWithText("Text Color Picker").assertDoesNotExist()
        assertEquals(10, saves)
    }
}
