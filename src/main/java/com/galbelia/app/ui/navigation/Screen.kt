/*
 * Holds the route string of each screen; Editor also builds concrete editor routes whose optional
 * parameters match its pattern.
 */
package com.galbelia.app.ui.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Editor : Screen("editor/{projectId}?videoUri={videoUri}&ratio={ratio}&fps={fps}&resolution={resolution}&bgColor={bgColor}") {
        /**
         * Appends only the non-null parameters, in a fixed order, the first after "?" and the rest
         * after "&", with values inserted unencoded. For example, projectId "p1", fps 30 and
         * bgColor "red" give "editor/p1?fps=30&bgColor=red".
         */
        fun createRoute(projectId: String, videoUri: String? = null, ratio: String? = null, fps: Int? = null, resolution: String? = null, bgColor: String? = null): String {
            var builtRoute = "editor/$projectId"
            var firstParam = true
            fun appendParam(name: String, value: String?) {
                if (value != null) {
                    builtRoute += if (firstParam) "?" else "&"
                    builtRoute += "$name=$value"
                    firstParam = false
                }
            }
            appendParam("videoUri", videoUri)
            appendParam("ratio", ratio)
            appendParam("fps", fps?.toString())
            appendParam("resolution", resolution)
            appendParam("bgColor", bgColor)
            return builtRoute
        }
    }
    object Export : Screen("export")
}
