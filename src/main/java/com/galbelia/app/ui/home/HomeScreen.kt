/*
 * Builds the home screen as one root Box that stacks overlays above the main content, and also
 * provides a checkerboard drawing modifier. Every dialog, drawer and picker is switched by state
 * held in remembered vars in HomeScreen. HomeScreenContent gets the current values plus setter
 * lambdas, so opening a dialog or drawer there changes state owned here. Children later in the Box
 * draw on top, so this order sets the stacking: content, rename/delete, create flow, backdrop,
 * drawers, auth, then the announcement dialogs. Creating a project takes two steps: the settings
 * dialog fills projectSettings, and the media picker then hands the URIs and those settings to
 * onNewProject.
 */
package com.galbelia.app.ui.home

import android.net.Uri
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.data.ProjectItem
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.services.api.client.ApiClient
import com.galbelia.app.ui.home.components.dialogs.AuthDialog
import com.galbelia.app.ui.home.components.dialogs.ChangelogReleaseDialog
import com.galbelia.app.ui.home.components.dialogs.CreateProjectDialog
import com.galbelia.app.ui.home.components.dialogs.DeleteConfirmDialog
import com.galbelia.app.ui.home.components.dialogs.RenameDialog
import com.galbelia.app.ui.home.components.dialogs.ThankYouAnnouncementDialog
import com.galbelia.app.ui.home.components.sidebars.SettingsSidebarContent
import com.galbelia.app.ui.home.components.sidebars.UserSidebarContent
import com.galbelia.app.ui.media.MediaPickerScreen
import kotlin.math.ceil

// modifier untuk background pola catur
fun Modifier.checkerboardBackground(
    squareSize: Dp = 4.dp,
    color1: Color = Color(0xFF3F3F46),
    color2: Color = Color(0xFF27272A)
): Modifier = this.drawBehind {
    // The grid size is rounded up with ceil so a partial square still covers the right and bottom
    // edges; for a 10 px wide area with 4 px squares, 3 columns are drawn and the third extends 2
    // px past the width.
    val squarePx = squareSize.toPx()
    val cols = ceil(size.width / squarePx).toInt()
    val rows = ceil(size.height / squarePx).toInt()
    for (row in 0 until rows) {
        for (col in 0 until cols) {
            // The parity of row plus col alternates the colours, so (0,0) gets color1, (0,1) and
            // (1,0) get color2, and (1,1) gets color1 again.
            val color = if ((row + col) % 2 == 0) color1 else color2
            drawRect(
                color = color,
                topLeft = Offset(col * squarePx, row * squarePx),
                size = Size(squarePx, squarePx)
            )
        }
    }
}

/**
 * onProjectClick is only passed through to HomeScreenContent, while onNewProject is called from
 * here once the media picker imports files, with the settings captured in the create dialog.
 */
@Composable
fun HomeScreen(
    onProjectClick: (String) -> Unit,
    onNewProject: (uris: List<Uri>, projectName: String, ratio: String, fps: Int, resolution: String, bgColor: String) -> Unit
) {
    // The same context is used to verify the session, to clear the auth session on logout, and by
    // HomeScreenContent.
    val context = LocalContext.current

    // state
    var showCreateDialog     by remember { mutableStateOf(false) }
    // null = belum settings, non-null = MediaPicker tampil setelah settings diisi
    var projectSettings      by remember { mutableStateOf<ProjectSettings?>(null) }
    // state untuk dialog rename/delete — mutableStateOf agar recompose HomeScreen aktif
    var renameItem           by remember { mutableStateOf<ProjectItem?>(null) }
    // renameItem and deleteItem are separate vars, and each dialog shows whenever its var is
    // non-null; confirming or dismissing clears only that var.
    var deleteItem           by remember { mutableStateOf<ProjectItem?>(null) }
    // drawer state — untuk sidebar kiri & kanan
    var showLeftSidebar      by remember { mutableStateOf(false) }
    var showRightSidebar     by remember { mutableStateOf(false) }
    // loggedIn is read from AppSettings on every recomposition instead of being remembered, and
    // both the content and the user sidebar get that same value.
    val loggedIn = AppSettings.isLoggedIn
    // auth dialog state
    var showAuthDialog       by remember { mutableStateOf(false) }
    // authTab is set by the user sidebar right before the auth dialog opens, so the dialog starts
    // on the tab the sidebar asked for; it starts as "login".
    var authTab              by remember { mutableStateOf("login") }
    // thank you announcement dialog — tampil sebelum changelog release
    var showThankYou         by remember { mutableStateOf(!AppSettings.hideThankYouDialog) }
    // changelog release dialog — tampil sekali setelah thank you ditutup
    var showChangelog        by remember { mutableStateOf(AppSettings.hideThankYouDialog && !AppSettings.hideChangelogDialog) }

    // verifikasi session saat layar dibuka
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once each time HomeScreen enters composition, not on
        // each recomposition.
        ApiClient.verifySession(context)
    }

    // root box sebagai scope overlay
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // The Scaffold's inner padding is ignored, and as the first child of the Box it sits
        // beneath every overlay.
        Scaffold(
            containerColor = Color(0xFF0A0A0F)
        ) { _ ->
            HomeScreenContent(
                loggedIn = loggedIn,
                context = context,
                onProjectClick = onProjectClick,
                showLeftSidebar = showLeftSidebar,
                showRightSidebar = showRightSidebar,
                authTab = authTab,
                showAuthDialog = showAuthDialog,
                showCreateDialog = showCreateDialog,
                renameItem = renameItem,
                deleteItem = deleteItem,
                onShowLeftSidebarChange = { showLeftSidebar = it },
                onShowRightSidebarChange = { showRightSidebar = it },
                onShowCreateDialogChange = { showCreateDialog = it },
                onRenameItemChange = { renameItem = it },
                onDeleteItemChange = { deleteItem = it }
            )
        }

        // RENAME DIALOG
        renameItem?.let { item ->
            RenameDialog(
                currentName = item.name,
                onDismiss   = { renameItem = null },
                onConfirm   = { newName ->
                    ProjectStore.renameProject(item.name, newName)
                    renameItem = null
                }
            )
        }

        // DELETE CONFIRM DIALOG
        deleteItem?.let { item ->
            DeleteConfirmDialog(
                projectName = item.name,
                onDismiss   = { deleteItem = null },
                onConfirm   = {
                    ProjectStore.deleteProject(item.name)
                    deleteItem = null
                }
            )
        }

        // While this is true, the default name is fetched again on each recomposition. Confirming
        // hides the dialog and stores the settings, which moves the flow to the media picker.
        // Dismissing drops the whole flow.
        if (showCreateDialog) {
            // The default name counts existing projects plus one, or on past a name taken; with 3
            // stored projects it reads "Untitled Project 4".
            val defaultName = ProjectStore.untitledName()
            // ProjectSettings holds name, ratio, fps, resolution and bgColor in the order
            // onNewProject later takes them.
            CreateProjectDialog(
                initialName = defaultName,
                onDismiss   = { showCreateDialog = false },
                onConfirm   = { name, ratio, fps, resolution, bgColor ->
                    // simpan settings, tampilkan media picker sebagai lapisan ke-2
                    projectSettings = ProjectSettings(name, ratio, fps, resolution, bgColor)
                    showCreateDialog = false
                }
            )
        }

        // tahap 2: media picker kontekstual
        projectSettings?.let { settings ->
            MediaPickerScreen(
                onDismiss = { projectSettings = null },
                onImport = { uris ->
                    // kirim uris + settings + projectName ke onNewProject
                    onNewProject(
                        uris,
                        settings.name,
                        settings.ratio,
                        settings.fps,
                        settings.resolution,
                        settings.bgColor
                    )
                    projectSettings = null
                }
            )
        }

        // backdrop gelap saat sidebar terbuka — klik untuk tutup
        if (showLeftSidebar || showRightSidebar) {
            // This is remembered inside the if block, so a new source is made each time the
            // backdrop reappears; indication = null shows no ripple on the backdrop.
            val backdropInteraction = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(
                        interactionSource = backdropInteraction,
                        indication = null
                    ) {
                        // One tap on the backdrop closes both drawers, whichever one is open.
                        showLeftSidebar = false
                        showRightSidebar = false
                    }
            )
        }

        // LEFT DRAWER — geser dari kiri
        val leftOffset by animateDpAsState(
            targetValue = if (showLeftSidebar) 0.dp else (-260).dp,
            animationSpec = tween(300, easing = EaseOutCubic),
            label = "leftSidebarOffset"
        )
        // The left drawer stays composed even when closed. A closed offset of -260 dp equals its
        // width, so it sits just off the left edge, and it slides in over 300 ms. Its no-op
        // clickable takes taps so they do not reach the backdrop, which is an earlier sibling
        // beneath it.
        val leftSidebarInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(260.dp)
                .offset(x = leftOffset)
                .background(if (AppSettings.isOledBlack) Color.Black else Color(0xFF131318))
                .border(0.5.dp, Color(0xFF2A2A35))
                .clickable(
                    interactionSource = leftSidebarInteraction,
                    indication = null
                ) { /* konsumsi klik agar tidak tembus ke backdrop */ },
            contentAlignment = Alignment.TopStart
        ) {
            // onLoggedInChange acts only on false, where it clears the stored session; true is
            // ignored here. onShowAuth picks the tab, opens the auth dialog and closes this drawer
            // in one step.
            UserSidebarContent(
                loggedIn = loggedIn,
                onLoggedInChange = { value ->
                    if (!value) AppSettings.clearAuthSession(context)
                },
                onShowAuth = { tab ->
                    authTab = tab
                    showAuthDialog = true
                    showLeftSidebar = false
                },
                onClose = { showLeftSidebar = false }
            )
        }

        // RIGHT DRAWER — geser dari kanan (align End agar tidak full-screen)
        val rightOffset by animateDpAsState(
            targetValue = if (showRightSidebar) 0.dp else 260.dp,
            animationSpec = tween(300, easing = EaseOutCubic),
            label = "rightSidebarOffset"
        )
        // The right drawer is aligned to CenterEnd, and a closed offset of +260 dp pushes it fully
        // past the right edge; it slides in the same way as the left one.
        val rightSidebarInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(260.dp)
                .align(Alignment.CenterEnd)
                .offset(x = rightOffset)
                .background(if (AppSettings.isOledBlack) Color.Black else Color(0xFF131318))
                .border(0.5.dp, Color(0xFF2A2A35))
                .clickable(
                    interactionSource = rightSidebarInteraction,
                    indication = null
                ) { /* konsumsi klik */ },
            contentAlignment = Alignment.TopStart
        ) {
            // Closing from inside the settings sidebar clears only the right drawer flag, and the
            // backdrop goes away with it.
            SettingsSidebarContent(onClose = { showRightSidebar = false })
        }

        // AUTH DIALOG — terbuka dari sidebar user
        if (showAuthDialog) {
            // A successful login only closes the dialog here; the logged-in value is read again
            // from AppSettings on a later recomposition.
            AuthDialog(
                initialTab = authTab,
                onDismiss  = { showAuthDialog = false },
                onLoginSuccess = { showAuthDialog = false }
            )
        }

        // dialog thank you — tampil sebelum changelog
        if (showThankYou && !AppSettings.hideThankYouDialog) {
            // Both branches check the AppSettings flags again, so a dialog disappears once its
            // hide flag is true even if the local flag is still set. The else-if keeps the two
            // dialogs from showing together. On a first launch with both flags false, thank-you
            // shows first, and dismissing it sets showChangelog so the changelog appears next. If
            // thank-you was already hidden at start, showChangelog begins true.
            ThankYouAnnouncementDialog(
                onDismiss = {
                    showThankYou = false
                    if (!AppSettings.hideChangelogDialog) showChangelog = true
                }
            )
        } else if (showChangelog && !AppSettings.hideChangelogDialog) {
            // dialog changelog release — tampil setelah thank you ditutup
            ChangelogReleaseDialog(
                onClose = { showChangelog = false }
            )
        }
    }
}
