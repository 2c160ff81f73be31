/*
 * Provides fixed composable lambdas for the caption generator panel: a gray close icon, a gray
 * "Cancel" label, and a delete row. Each is a top-level value created once, so repeated uses share
 * one instance.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The null contentDescription marks this icon as decorative, so any label must come from the
 * enclosing control.
 */
internal val captionGeneratorPanelLambda1: @Composable () -> Unit = {
                        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Gray)
                    }

/**
 * Sets its own gray color, so it ignores the surrounding content color.
 */
internal val captionGeneratorPanelLambda2: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.Gray, fontSize = 11.sp) }

/**
 * The icon and text share one explicit color. The icon has no description, so the "Delete" text is
 * the row's only label.
 */
internal val captionGeneratorPanelLambda3: @Composable RowScope.() -> Unit = {
                        Icon(Icons.Default.DeleteOutline, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color(0xFF888899))
                        Spacer(Modifier.width(3.dp))
                        Text("Delete", color = Color(0xFF888899), fontSize = 11.sp)
                    }
