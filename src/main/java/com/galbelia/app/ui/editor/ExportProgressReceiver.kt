/*
 * Mirrors each export-progress broadcast into Compose state holders, so the editor UI recomposes
 * with the latest status, percentage, output path and error. The receiver only writes these
 * holders, and it never sets the active flag back to false.
 */
package com.galbelia.app.ui.editor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ExportProgressReceiver(
    private val exportStatus: MutableState<String>,
    private val exportProgress: MutableIntState,
    private val exportOutputPath: MutableState<String>,
    private val exportError: MutableState<String?>,
    private val isExportActive: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action == "com.galbelia.app.EXPORT_PROGRESS") {
            // Missing strings become empty and missing progress becomes 0, so every broadcast
            // overwrites all four values, even clearing an earlier error when none is sent.
            val status = intent.getStringExtra("status") ?: ""
            val progress = intent.getIntExtra("progress", 0)
            val outputPath = intent.getStringExtra("outputPath") ?: ""
            val errorMsg = intent.getStringExtra("error")
            
            exportStatus.value = status
            exportProgress.intValue = progress
            exportOutputPath.value = outputPath
            exportError.value = errorMsg
            
            // Only a "RUNNING" status sets the flag; any other status leaves it as it was.
            if (status == "RUNNING") {
                isExportActive.value = true
            }
        }
    }
}
