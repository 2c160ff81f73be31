package com.galbelia.app.ui.editor

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.galbelia.app.data.ProjectStore
import com.galbelia.app.ui.editor.components.EditorTopBar
import com.galbelia.app.ui.editor.utils.TimeUtils

/**
 * The editor for the project saved under projectId, or a new one built from the route's ratio,
 * fps, resolution and background. Leaving it and exporting both save the project first.
 */
@Composable
fun EditorScreen(
    projectId: String,
    videoUri: String?,
    ratio: String?,
    fps: Int?,
    resolution: String?,
    bgColor: String?,
    onNavigateBack: () -> Unit,
    onNavigateToExport: () -> Unit
) {
    val savedProject = remember(projectId) { ProjectStore.projects.find { it.name == projectId } }
    val s = rememberEditorScreenState(savedProject, projectId, ratio, fps, resolution, bgColor)

    val saveProjectState = {
        ProjectStore.addOrUpdateProject(
            name = s.compositionName,
            ratio = s.selectedRatio,
            duration = TimeUtils.formatTime(s.projectDurationMs),
            videoUri = savedProject?.videoUri ?: videoUri,
            layers = s.layers.toList(),
            cameraPosX = s.cameraPosX,
            cameraPosY = s.cameraPosY,
            cameraPosZ = s.cameraPosZ,
            cameraOrbitX = s.cameraOrbitXState.floatValue,
            cameraOrbitY = s.cameraOrbitYState.floatValue,
            activeViewName = s.activeViewNameState.value
        )
    }

    Scaffold(
        containerColor = Color(0xFF0F0F14),
        topBar = {
            EditorTopBar(
                s = s,
                currentCompositionDisplayName = s.activeComposition?.name ?: s.compositionName,
                onBack = onNavigateBack,
                saveProjectState = saveProjectState,
                onExportClick = {
                    saveProjectState()
                    onNavigateToExport()
                }
            )
        }
    ) { }
}
