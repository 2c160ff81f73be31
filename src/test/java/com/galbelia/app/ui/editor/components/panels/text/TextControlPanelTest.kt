/*
 * Drives the text control panel through the editor's panels host for caption layers, checking the
 * layers and the undo stack that result. click scrolls a node into view before tapping it. tab
 * scrolls the panel's column back to its top before picking a tab, since the tabs scroll away with
 * the content. The tests cover each property group, a caption preset, Reset All and the colour
 * picker. They also cover copying one tab's settings to the other captions, and splitting a
 * caption into one layer per word that a single undo reverses.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import com.galbelia.app.ActivityComposeTest
import com.galbelia.app.captions.CaptionWord
import com.galbelia.app.captions.toRelativeJsonString
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.EditorPanelsHost
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TextControlPanelTest : ActivityComposeTest() {
    /**
     * Scrolls rows that lie below the visible area into view before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Tabs sit at the top of the panel's scrolling column, so it goes back up first. */
    private fun tab(name: String) {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, -10_000f) }
        click(name)
    }

    @Test
    fun eachPropertyGroupReachesTheCaptionLayer() {
        // The expected layer is this start layer with only the changed fields copied in, so any
        // other field that changes fails the comparison.
        val start = TimelineLayer(id = "caption_1", name = "c", color = Color.Yellow, durationMs = 1000L, isCaptionLayer = true)
        val s = EditorScreenState(null, "p", null, null, null, null)
        s.layers.add(start)
        s.selectedLayerId = start.id
        s.showTextPanelState.value = true
        // The panel as the editor's panels host shows it for the selected layer.
        activity.setup().get().setContent { EditorPanelsHost(s, 50.dp, rememberScrollState()) { s.updateActiveLayer(it) } }
        fun layer() = s.layers[0]

        click("Warp") // the caption layer opens on "Caption Style"
        tab("Font")
        // The single node taking text input holds the layer's text.
        rule.onNode(hasSetTextAction()).performTextReplacement("Hello world")
        // System Fonts opens the list holding Serif; Bold sets the font style.
        click("System Fonts"); click("Serif"); click("Bold")
        tab("Style")
        // ABC sets textTransform to Uppercase, and U turns underline on.
        click("ABC"); click("U")
        tab("Spacing"); click("Right")
        tab("Animation"); click("Highlight")
        assertEquals(start.copy(textVal = "Hello world", textFontFamily = "Serif", textFontStyle = "Bold", textTransform = "Uppercase",
            textUnderline = true, textAlignment = "Right", textBgStyle = "Warp", captionHighlightType = "Highlight"), layer())
        assertEquals(7, s.undoStack.size) // one per change above, the text's keystrokes aside

        tab("Cap Preset"); click("Tiktok Active")
        // The tapped chip is expected to apply the first entry of captionPresetsList.
        val preset = captionPresetsList.first()
        // All of the preset's changes in the one tap stay.
        assertEquals(listOf(preset.textColor, preset.textStrokeColor, preset.captionHighlightTextColor),
            listOf(layer().textColor, layer().textStrokeColor, layer().captionHighlightTextColor))
        assertEquals(listOf(preset.textStrokeWidth, preset.textFontFamily, preset.captionHighlightType),
            listOf(layer().textStrokeWidth, layer().textFontFamily, layer().captionHighlightType))

        // Reset All undoes the preset and the earlier edits, checked here on text, font family and
        // style.
        click("Reset All")
        assertEquals(listOf("Text", "SansSerif", "Normal"), listOf(layer().textVal, layer().textFontFamily, layer().textFontStyle))

        // A custom colour: the picker opens from the Style tab and its Apply saves and closes it.
        tab("Style")
        // The first Custom Color control on the Style tab opens the text colour picker.
        rule.onAllNodesWithContentDescription("Custom Color")[0].performClick()
        rule.onNodeWithText("Text Color Picker").assertExists()
        rule.onNodeWithText("Apply").performClick()
        rule.onNodeWithText("Text Color Picker").assertDoesNotExist()
        // Three more entries than the 7 above, for the preset, Reset All and the picker's Apply.
        assertEquals(10, s.undoStack.size)
    }

    @Test
    fun applyToAllCopiesTheTabToTheOtherCaptions() {
        // Three caption layers and one plain text layer, with caption_1 selected.
        val captions = (1..3).map { TimelineLayer(id = "caption_$it", name = "c$it", color = Color.Yellow, durationMs = 1000L, isCaptionLayer = true) }
        val text = TimelineLayer(id = "text_1", name = "t", color = Color.Yellow, durationMs = 1000L)
        val s = EditorScreenState(null, "p", null, null, null, null)
        s.layers.addAll(captions + text)
        s.selectedLayerId = "caption_1"
        s.showTextPanelState.value = true
        activity.setup().get().setContent { EditorPanelsHost(s, 50.dp, rememberScrollState()) { s.updateActiveLayer(it) } }

        tab("Animation"); click("Highlight")
        // Copies the Animation tab's highlight to every caption layer; the plain text layer keeps
        // None.
        click("Apply animation to all")
        assertEquals(listOf("Highlight", "Highlight", "Highlight", "None"), s.layers.map { it.captionHighlightType })
        assertEquals(2, s.undoStack.size) // the change and the apply
    }

    @Test
    fun generateTimedLayersMakesALayerPerWordAtItsTime() {
        // Absolute times of 2000, 2500 and 3000 ms; stored relative to the caption's 2000 ms
        // start, they become 0, 500 and 1000.
        val words = listOf(CaptionWord("one", 2000L, 400L), CaptionWord("two", 2500L, 300L), CaptionWord("three", 3000L, 500L))
        val caption = TimelineLayer(id = "caption_1", name = "one two three", color = Color.Yellow, durationMs = 1500L, startTimeMs = 2000L,
            trackIndex = 2, textVal = "one two three", textColor = Color.Cyan, isCaptionLayer = true, captionWordsJson = words.toRelativeJsonString(2000L))
        val s = EditorScreenState(null, "p", null, null, null, null)
        s.layers.add(caption)
        s.selectedLayerId = caption.id
        s.showTextPanelState.value = true
        activity.setup().get().setContent { EditorPanelsHost(s, 50.dp, rememberScrollState()) { s.updateActiveLayer(it) } }

        // The caption layer opens on "Caption Style": Words per Segment to 1, then Generate Timed Layers.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        click("Generate Timed Layers")
        // The caption is replaced: the layers are exactly one per word, in order, each with that
        // word's start and duration.
        assertEquals(words, s.layers.map { CaptionWord(it.textVal, it.startTimeMs, it.durationMs) })
        for ((layer, word) in s.layers.zip(words)) {
            // Each word layer keeps the caption's other fields, track 2 and cyan text included. It
            // sets source duration to its own duration and stores its one word relative to its own
            // start.
            assertEquals(caption.copy(id = layer.id, name = word.word, textVal = word.word, startTimeMs = word.startMs, durationMs = word.durationMs,
                sourceDurationMs = word.durationMs, captionWordsJson = listOf(word).toRelativeJsonString(word.startMs)), layer)
            assertTrue(layer.id.startsWith("caption") && layer.id != caption.id)
        }
        // The first word layer ends up selected.
        assertEquals(s.layers[0].id, s.selectedLayerId)
        // One undo step restores the single original caption.
        s.undo()
        assertEquals(listOf(caption), s.layers.toList())
    }
}
