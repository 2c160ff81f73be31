package com.galbelia.app.ui.editor.components.panels

/** Primary states of the caption panel UI. */
enum class CaptionPanelState { IDLE, PROCESSING, DONE, ERROR }
