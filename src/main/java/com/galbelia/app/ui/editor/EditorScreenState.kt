package com.galbelia.app.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galbelia.app.data.ProjectItem

/**
 * The state is keyed on projectId only. Later changes to the other arguments are ignored until
 * projectId changes.
 */
@Composable
fun rememberEditorScreenState(
    projectItem: ProjectItem?,
    projectId: String,
    projectName: String?,
    globalWidth: Int?,
    globalHeight: String?,
    globalFps: String?,
): EditorScreenState = remember(projectId) {
    EditorScreenState(
        projectItem = projectItem,
        projectId = projectId,
        projectName = projectName,
        globalWidth = globalWidth,
        globalHeight = globalHeight,
        globalFps = globalFps,
    )
}
