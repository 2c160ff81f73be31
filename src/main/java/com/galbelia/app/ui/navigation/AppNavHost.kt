/*
 * Builds the app's navigation graph of home, editor and export screens, starting at home. Home
 * callbacks encode their data into an editor route through Screen.Editor.createRoute. The editor
 * destination reads those arguments back, decodes the project id and parses fps before calling
 * EditorScreen. Editor pushes the export screen, and both editor and export go back by popping the
 * back stack.
 */
package com.galbelia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galbelia.app.ui.editor.EditorScreen
import com.galbelia.app.ui.export.ExportScreen
import com.galbelia.app.ui.home.HomeScreen
import java.net.URLDecoder
import java.net.URLEncoder

@Composable
fun AppNavHost(
    navController: NavHostController = rememberNavController()
) {
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route
    ) {
        composable(Screen.Home.route) {
            // Project ids and names are both encoded twice. The imported URIs are joined with ";"
            // before one encoding, so the separators are percent-encoded too. An empty selection
            // passes null, so createRoute leaves videoUri out entirely.
            HomeScreen(
                onProjectClick = { projectId ->
                    // Encoded twice, as the new project's name below: navigation decodes the
                    // argument once and the editor route once more.
                    navController.navigate(Screen.Editor.createRoute(URLEncoder.encode(URLEncoder.encode(projectId, "UTF-8"), "UTF-8")))
                },
                onNewProject = { uris, name, ratio, fps, resolution, bgColor ->
                    // Multiple imported URIs travel as a single ";"-separated, URL-encoded parameter
                    val combinedUriStr = uris.map { it.toString() }.joinToString(";")
                    val encodedUri = if (combinedUriStr.isNotEmpty()) URLEncoder.encode(combinedUriStr, "UTF-8") else ""
                    val encodedName = URLEncoder.encode(URLEncoder.encode(name, "UTF-8"), "UTF-8")
                    navController.navigate(
                        Screen.Editor.createRoute(
                            encodedName,
                            if (encodedUri.isNotEmpty()) encodedUri else null,
                            ratio,
                            fps,
                            resolution,
                            bgColor
                        )
                    )
                }
            )
        }
        composable(Screen.Editor.route) { backStackEntry ->
            var projectId = backStackEntry.arguments?.getString("projectId") ?: "unknown"
            // This second decode undoes the extra encoding that both Home callbacks apply.
            // URLDecoder throws IllegalArgumentException on a malformed percent escape, and the id
            // is then used as delivered.
            try {
                projectId = URLDecoder.decode(projectId, "UTF-8")
            } catch (e: Exception) {
                // keep the undecoded id
            }
            // Only projectId gets this extra decode; the other arguments go on to EditorScreen as
            // the back stack entry holds them.
            val videoUri = backStackEntry.arguments?.getString("videoUri")
            val ratio = backStackEntry.arguments?.getString("ratio")
            // A missing or non-numeric fps becomes null instead of throwing.
            val fps = backStackEntry.arguments?.getString("fps")?.toIntOrNull()
            val resolution = backStackEntry.arguments?.getString("resolution")
            val bgColor = backStackEntry.arguments?.getString("bgColor")

            EditorScreen(
                projectId = projectId,
                videoUri = videoUri,
                ratio = ratio,
                fps = fps,
                resolution = resolution,
                bgColor = bgColor,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToExport = { navController.navigate(Screen.Export.route) }
            )
        }
        // Export takes no arguments, and its back action pops it off the back stack.
        composable(Screen.Export.route) {
            ExportScreen(
                onBack = { navController.popBackStack() }
            )
        }
    }
}
