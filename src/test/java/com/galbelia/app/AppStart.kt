package com.galbelia.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextInput
import com.galbelia.stubs.HostServices
import com.galbelia.stubs.MediaStoreHost
import com.galbelia.stubs.Mp4AudioTrack
import com.galbelia.stubs.Mp4Tracks
import com.galbelia.stubs.ShadowNativeEngine
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start on its host: launches MainActivity under Robolectric, lets it run, and carries
 * out the steps of the plain-text file named by -Dsteps, one a line ('#' starts a comment):
 *
 *     tap <text or content description>   (one shown; a dialog's or menu's first; "<name> #n": the n-th shown;
 *                                          one not there yet is waited for, up to five seconds)
 *     double-tap <text or content description>
 *     drag <text or content description> <dx> <dy>   (from its centre, in pixels, a frame between moves)
 *     pinch <text or content description> <factor>    (two fingers apart or together)
 *     tap-at <x> <y>         (a place on the screen, in the shots' pixels)
 *     double-tap-at <x> <y>
 *     drag-at <x> <y> <dx> <dy>
 *     pick <file>            (in the system's file picker the app opened; relative to the steps file)
 *     media <file>           (into the device's media library: an MP4 as a video, else an image)
 *     allow                  (in the system's permission dialog the app opened)
 *     type <text>            (into the focused field)
 *     back
 *     wait <milliseconds>    (on the app's clock and in real time)
 *     run <milliseconds>     (the app's clock alone, a frame at a time, e.g. while it plays)
 *     shot <name>            (and the engine stand-in's static images, NN-engine-<layer id>.png)
 *
 * The app's clock runs only by the steps: after each one the frames the app asks for run, up to a
 * second (a playing editor asks for every frame). An activity the app starts is printed.
 * A PNG of the screen (the activity's window with any dialog over it) is written under
 * target/start/ at launch (the steps begin on the splash), after each step and at the end.
 * The device's media library is stubs/MediaStoreHost.
 * The host starts no service by itself: after each step the services the app started are started
 * (stubs/HostServices), and a wait gives a running one up to its milliseconds of real time to end.
 * Not a test: it runs only when named (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The host settles Material3's AlertDialogs that hold a text field only on a narrow window.
@Config(qualifiers = "w320dp-h690dp-xhdpi")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var count = 0
    private val services by lazy { HostServices(rule.activity.application) }

    @Test
    fun start() {
        rule.mainClock.autoAdvance = false
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        shot("launch")
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
        if (steps.isEmpty()) runFor(3000) // with no steps, the splash gives way to Home
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                "tap" -> find(argument).performClick()
                "double-tap" -> find(argument).performTouchInput { doubleClick() }
                "drag" -> {
                    val (name, dx, dy) = Regex("(.+) (-?[0-9.]+) (-?[0-9.]+)").matchEntire(argument)!!.destructured
                    // The finger goes down on the node and moves in its window (the node may scroll away under it).
                    val node = find(name).fetchSemanticsNode()
                    val root = generateSequence(node) { it.parent }.last()
                    val window = rule.onAllNodes(isRoot()).let { roots -> roots[roots.fetchSemanticsNodes().indexOfFirst { it.id == root.id }] }
                    window.performTouchInput { down(node.boundsInRoot.center) }
                    repeat(10) {
                        frame()
                        window.performTouchInput { moveBy(Offset(dx.toFloat() / 10, dy.toFloat() / 10)) }
                    }
                    window.performTouchInput { up() }
                }
                "tap-at", "drag-at" -> argument.split(' ').map { it.toFloat() }.let { touch(it[0], it[1], it.getOrElse(2) { 0f }, it.getOrElse(3) { 0f }) }
                // Two taps, the second about 100 ms after the first ends (past the double tap's shortest gap).
                "double-tap-at" -> argument.split(' ').map { it.toFloat() }.let { repeat(2) { _ -> touch(it[0], it[1], 0f, 0f); repeat(5) { frame() } } }
                "pinch" -> {
                    val name = argument.substringBeforeLast(' ')
                    val factor = argument.substringAfterLast(' ').toFloat()
                    find(name).performTouchInput {
                        val d = Offset(width / 8f, 0f)
                        pinch(center - d, center - d * factor, center + d, center + d * factor)
                    }
                }
                // The system's file picker: answers the content pick the app has open with that file
                // (relative to the steps file), whose MP4 tracks and metadata the host's media reading then finds.
                "pick" -> shadowOf(rule.activity).run {
                    val file = stepsFile(argument)
                    Mp4Tracks.register(file)
                    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
                // The device's media library (stubs/MediaStoreHost): the file saved into it, an MP4 as a video with
                // its duration (its tracks and metadata registered for its content Uri), else an image.
                "media" -> {
                    val file = stepsFile(argument)
                    val video = file.extension == "mp4"
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                        put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else if (file.extension == "png") "image/png" else "image/jpeg")
                        if (video) put(MediaStore.Video.VideoColumns.DURATION, Mp4AudioTrack.durationMs(file.readBytes()))
                    }
                    val resolver = rule.activity.contentResolver
                    val uri = resolver.insert(if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                    resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
                    if (video) Mp4Tracks.register(file, uri)
                }
                // The system's permission dialog: the user allows what the app asked for, and the app gets the answer.
                "allow" -> shadowOf(rule.activity).lastRequestedPermission.run {
                    shadowOf(rule.activity.application).grantPermissions(*requestedPermissions)
                    val granted = IntArray(requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                    rule.runOnUiThread { rule.activity.onRequestPermissionsResult(requestCode, requestedPermissions, granted) }
                }
                "type" -> rule.onNode(isFocused()).performTextInput(argument)
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                // Real time too, for answers from outside (a stand-in server) to arrive.
                "wait" -> Thread.sleep(argument.toLong()).also { runFor(argument.toLong()) }
                "run" -> {
                    repeat((argument.toLong() / 16).toInt()) { frame() }
                    shot("$command $argument")
                    continue
                }
                "shot" -> {
                    shot(argument)
                    // The preview draws nothing on the host: the engine stand-in's static images (baked text, solids) go
                    // beside the shot, each over the engine's background colour (opaque, as its pixel pick takes it).
                    for (l in ShadowNativeEngine.layers.values) {
                        val path = l.staticPath ?: continue
                        val image = BitmapFactory.decodeFile(path.removePrefix("file://")) ?: println("start: engine image of ${l.id} unreadable: $path").let { continue }
                        val over = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
                        Canvas(over).run { drawColor(ShadowNativeEngine.background.let { Color.valueOf(it[0], it[1], it[2]).toArgb() }); drawBitmap(image, 0f, 0f, null) }
                        File(out, "%02d-engine-%s.png".format(count, l.id)).outputStream().use { over.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    continue
                }
                else -> error("unknown step: $line")
            }
            runFor(0)
            generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.forEach { println("start: activity started: ${it.toUri(0)}") }
            shot("$command ${argument.take(24)}")
        }
        shot("end")
    }

    // A dialog or menu over the screen takes the step before what lies under it, and a control
    // that is not shown (a closed drawer's) takes none; "<name> #n" is the n-th shown of that name.
    private fun find(step: String): SemanticsNodeInteraction {
        val nth = Regex("(.+) #([0-9]+)").matchEntire(step)?.groupValues
        val name = nth?.get(1) ?: step
        val named = hasText(name) or hasContentDescription(name)
        // One not there yet (Home's, behind the splash) is waited for, a frame at a time, up to five seconds.
        var frames = 0
        while (frames++ < 300 && rule.onAllNodes(named, true).fetchSemanticsNodes().isEmpty()) frame()
        val onTop = rule.onAllNodes(named and (hasAnyAncestor(isDialog()) or hasAnyAncestor(isPopup())), true)
        val nodes = if (onTop.fetchSemanticsNodes().isNotEmpty()) onTop else rule.onAllNodes(named, true)
        val shown = nodes.fetchSemanticsNodes().indices.map { nodes[it] }.filter { it.isDisplayed() }
        return shown.getOrNull((nth?.get(2)?.toInt() ?: 1) - 1) ?: nodes.onFirst()
    }

    /** A file named in a step, relative to the steps file. */
    private fun stepsFile(name: String) = File(File(System.getProperty("steps")).absoluteFile.parentFile, name)

    private fun runFor(ms: Long) {
        rule.mainClock.advanceTimeBy(ms)
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        settle()
        services.run(ms)
        settle()
    }

    /** Runs the frames the app asks for until it asks for none, up to a second. */
    private fun settle() {
        repeat(60) {
            rule.waitForIdle()
            if (Recomposer.runningRecomposers.value.none { it.hasPendingWork }) return
            frame()
        }
    }

    private fun frame() {
        // A move's state change reaches the app before the frame, so the next move sees it.
        ShadowLooper.idleMainLooper()
        rule.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /** A finger at x, y of the shots (the top window there takes it), moved by dx, dy in ten moves, a frame apart. */
    private fun touch(x: Float, y: Float, dx: Float, dy: Float) {
        val (view, at) = windows().map { it to placed(it) }.last { (_, at) -> at.contains(x.toInt(), y.toInt()) }
        val time = SystemClock.uptimeMillis()
        for (i in 0..11) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val move = minOf(i, 10) / 10f
            val event = MotionEvent.obtain(time, time + i * 16, action, x - at.left + dx * move, y - at.top + dy * move, 0)
            rule.runOnUiThread { view.dispatchTouchEvent(event) }
            event.recycle()
            frame()
        }
    }

    private fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.map { global.getRootView(it) }.filter { it.isShown && it.width > 0 }
    }

    // The host leaves every window at 0,0: place it by its gravity, as a device would.
    private fun placed(view: View): Rect {
        val screen = windows()[0]
        return Rect().also { Gravity.apply((view.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.CENTER, view.width, view.height, Rect(0, 0, screen.width, screen.height), it) }
    }

    /** Draws every shown window, the activity's first, each at its place, dimmed where it asks. */
    private fun shot(name: String) {
        rule.waitForIdle()
        val windows = windows()
        val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rule.runOnUiThread {
            for (view in windows) {
                val params = view.layoutParams as? WindowManager.LayoutParams
                if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = placed(view)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
        }
        val file = File(out, "%02d-%s.png".format(++count, name.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: wrote $file")
    }
}
