/*
 * Builds a text-editing panel with three parts: a single-line caption field, a scrollable
 * font-family picker in two collapsible groups beside a four-option style list, and a font-size
 * row. Apart from two expand flags and a focus flag it keeps no state of its own. Every value it
 * shows comes in as a parameter, and every edit goes back out through a callback, so a selection
 * only appears after the caller recomposes with the new value. Choosing a family or a style calls
 * onSaveToHistory before the change callback. Caption typing goes straight to onTextChange with no
 * history call.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.AppSettings

/**
 * textFontFamily and textFontStyle are matched by exact string equality against the hard-coded
 * option lists below. A value that is in none of those lists highlights no row, but it is still
 * accepted.
 */
@Composable
fun TextFontTab(
    textVal: String,
    onTextChange: (String) -> Unit,
    textFontFamily: String,
    onFontFamilyChange: (String) -> Unit,
    textFontStyle: String,
    onFontStyleChange: (String) -> Unit,
    fontSize: Float,
    onSizeChange: (Float) -> Unit,
    onSaveToHistory: () -> Unit
) {
    // Both groups start collapsed. These flags are remembered only for as long as the tab stays in
    // composition, and they never reach the caller, so leaving and reopening the tab collapses the
    // groups again.
    var fontFamilyExpanded by remember { mutableStateOf(false) }
    var customFontsExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Caption text
        var isCaptionNoteFocused by remember { mutableStateOf(false) }
        val captionNoteFocusRequester = remember { FocusRequester() }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field is fully controlled because its value is textVal. A typed character shows
            // up only once the caller passes the updated string back through recomposition.
            // isCaptionNoteFocused is set from onFocusChanged and switches both the background and
            // the border to their focused colors.
            BasicTextField(
                value = textVal,
                onValueChange = { onTextChange(it) },
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .background(if (isCaptionNoteFocused) Color(0xFF1E1E2A) else Color(0xFF18181F), RoundedCornerShape(4.dp))
                    .border(1.dp, if (isCaptionNoteFocused) Color(0xFF7C6AF7) else Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                    .focusRequester(captionNoteFocusRequester)
                    .onFocusChanged { isCaptionNoteFocused = it.isFocused }
                    .padding(horizontal = 12.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {}),
                singleLine = true,
                cursorBrush = SolidColor(Color(0xFF7C6AF7)),
                decorationBox = { innerTextField ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while textVal is empty. innerTextField is
                        // called in both cases and after the placeholder, so the real text and
                        // cursor sit on top and the field stays editable.
                        if (textVal.isEmpty()) {
                            Text("Type caption text here...", color = Color.DarkGray, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                        innerTextField()
                    }
                }
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The row has a fixed height of 140dp, and after the 10dp gap its width is split 1.2 to
        // 0.8 between the two boxes. For example, a 410dp row leaves 400dp, which gives the family
        // list 240dp and the style list 160dp.
        Row(
            modifier = Modifier.fillMaxWidth().height(140.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1.2f)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F), RoundedCornerShape(4.dp))
                    .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                    .padding(vertical = 4.dp)
            ) {
                // The column has to scroll. Once System Fonts is open it adds 19 rows of 26dp
                // each, which is 494dp, while the box leaves only 132dp inside its 8dp of vertical
                // padding.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                ) {
                    // System Fonts Section
                    Row(
                        modifier = Modifier.fillMaxWidth().height(28.dp).clickable { fontFamilyExpanded = !fontFamilyExpanded }.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The arrow points down while fontFamilyExpanded is true. The clickable on
                        // the enclosing header row toggles that flag, so the whole header acts as
                        // the toggle and not just the icon.
                        Icon(
                            imageVector = if (fontFamilyExpanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color.Gray
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // The folder icon takes its tint from AppSettings.accentColor, the same
                        // color used to highlight the selected rows.
                        Icon(
                            imageVector = Icons.Default.Folder,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = AppSettings.accentColor
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("System Fonts", color = Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }

                    // The rows exist only while the group is expanded. The selected family is
                    // still highlighted when the group is reopened, because isSelected is worked
                    // out again from textFontFamily on every composition.
                    if (fontFamilyExpanded) {
                        // These strings are passed unchanged to onFontFamilyChange, and each one
                        // is compared with textFontFamily to decide the highlight.
                        listOf("SansSerif", "Serif", "Monospace", "Cursive", "Casual", "Roboto Light", "Roboto Thin", "Roboto Medium", "Roboto Black", "Roboto Condensed", "Roboto Condensed Light", "Roboto Condensed Medium", "Smallcaps", "Serif Monospace", "Samsung Light", "Samsung Regular", "Samsung Condensed", "Noto Sans", "Noto Serif").forEach { family ->
                            val isSelected = textFontFamily == family
                            Row(
                                modifier = Modifier.fillMaxWidth().height(26.dp).background(if (isSelected) AppSettings.accentColor.copy(alpha = 0.2f) else Color.Transparent).clickable {
                                    // The snapshot comes before the change so the caller can
                                    // record the state as it was before the switch. Clicking the
                                    // family that is already selected still makes both calls.
                                    onSaveToHistory()
                                    onFontFamilyChange(family)
                                }.padding(start = 28.dp, end = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A selected row shows bold white text on the accent color at 20%
                                // alpha. Every other row shows normal gray text on a transparent
                                // background.
                                Text(family, color = if (isSelected) Color.White else Color.Gray, fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }

                    // Custom Fonts Section
                    Row(
                        modifier = Modifier.fillMaxWidth().height(28.dp).clickable { customFontsExpanded = !customFontsExpanded }.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This header uses the same toggle pattern as the System Fonts header, but
                        // it flips customFontsExpanded and gives its folder icon a fixed cyan
                        // tint.
                        Icon(
                            imageVector = if (customFontsExpanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color.Gray
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Icon(
                            imageVector = Icons.Default.Folder,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFF00E5FF)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Custom Fonts", color = Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }

                    if (customFontsExpanded) {
                        // This group holds a single fixed entry. Its selection check and its
                        // snapshot-then-change order are the same as for the system entries.
                        listOf("Custom Font 1").forEach { family ->
                            val isSelected = textFontFamily == family
                            Row(
                                modifier = Modifier.fillMaxWidth().height(26.dp).background(if (isSelected) AppSettings.accentColor.copy(alpha = 0.2f) else Color.Transparent).clickable {
                                    onSaveToHistory()
                                    onFontFamilyChange(family)
                                }.padding(start = 28.dp, end = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(family, color = if (isSelected) Color.White else Color.Gray, fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().height(28.dp).clickable { onSaveToHistory() }.padding(start = 28.dp, end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = Color(0xFF00E5FF)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Import Font...", color = Color(0xFF00E5FF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Style Section
            Box(
                modifier = Modifier
                    .weight(0.8f)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F), RoundedCornerShape(4.dp))
                    .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                    .padding(4.dp)
            ) {
                // The style column does not scroll. A 9sp caption plus four rows of 24dp fits
                // inside the 140dp row.
                Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        "STYLE",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        color = Color.Gray,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The four strings are passed unchanged to onFontStyleChange and compared with
                    // textFontStyle. "BoldItalic" is a single token with no space.
                    listOf("Normal", "Bold", "Italic", "BoldItalic").forEach { style ->
                        val isSelected = textFontStyle == style
                        Box(
                            modifier = Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(4.dp)).background(if (isSelected) AppSettings.accentColor else Color.Transparent).clickable {
                                // Style changes follow the same order as family changes, with the
                                // history snapshot taken first.
                                onSaveToHistory()
                                onFontStyleChange(style)
                            }.padding(horizontal = 8.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(style, color = if (isSelected) Color.White else Color.LightGray, fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The arguments are positional. They are the label, the current size, the change callback,
        // the range 12 to 120, the " px" suffix, a lambda, the key "textSize" and a step of 0.2.
        // The lambda sets the size to 36 through onSizeChange, and unlike the picker rows it does
        // not call onSaveToHistory.
        TextParameterRow(
            "Font Size",
            fontSize,
            onSizeChange,
            12f..120f,
            " px",
            { onSizeChange(36f) },
            "textSize",
            stepValue = 0.2f
        )
    }
}
