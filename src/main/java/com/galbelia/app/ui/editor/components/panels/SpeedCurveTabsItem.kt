/*
 * Draws a two-segment "Standard"/"Curve" selector as a lazy-list item whose selection lives in the
 * shared activeTab state passed in by the caller. Each segment compares its own label with
 * activeTab.value to choose its fill, border, text colour and weight. Clicking a segment writes
 * its label into activeTab, and the bar's look follows whatever that state holds.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/** Tab bar switching between the "Standard" and "Curve" speed modes. */
internal class SpeedCurveTabsItem(
    private val activeTab: MutableState<String>,
    ) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
      // The row is 28dp tall with 2dp of inner padding applied after the background and border, so
      // each segment's fillMaxHeight gives it 24dp inside the outer frame.
      Row(
          modifier =
              Modifier
                  .fillMaxWidth()
                  .height(28.dp)
                  .background(
                      color = Color(0xFF101018),
                      shape = RoundedCornerShape(6.0.dp),
                  )
                  .border(
                      width = 1.0.dp,
                      color = Color(0xFF1E1E26),
                      shape = RoundedCornerShape(6.0.dp),
                  )
                  .padding(2.0.dp),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top,
      ) {
        // These strings are both the displayed labels and the values stored in activeTab, so other
        // code that reads the state must use the same text. If activeTab holds any other string,
        // no segment is highlighted.
        listOf("Standard", "Curve")
            .forEach { tab ->
              val isActive = activeTab.value == tab
              // With weight(1f) on both boxes, the two segments split the row's width in half, so
              // SpaceBetween has no space left over to spread.
              Box(
                  modifier =
                      Modifier
                          .weight(1.0f)
                          .fillMaxHeight()
                          .background(
                              color = if (isActive) Color(0xFF242434) else Color.Transparent,
                              shape = RoundedCornerShape(4.0.dp),
                          )
                          .border(
                              width = 0.8.dp,
                              color = if (isActive) Color(0xFF38384E) else Color.Transparent,
                              shape = RoundedCornerShape(4.0.dp),
                          )
                          .clickable(onClick = {
                              activeTab.value = tab
                          }),
                  contentAlignment = Alignment.Center,
              ) {
                // The active label uses the app-wide accent colour and the inactive one plain
                // gray.
                Text(
                    text = tab,
                    color = if (isActive) AppSettings.accentColor else Color.Gray,
                    fontSize = 10.sp,
                    fontWeight =
                        if (isActive) {
                          FontWeight.Bold
                        } else {
                          // Inactive labels use Medium weight, so switching tabs changes the
                          // weight as well as the colour.
                          FontWeight.Medium
                        },
                    textAlign = TextAlign.Center,
                )
              }
            }
      }
  }
}
