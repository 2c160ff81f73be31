package com.galbelia.app.ui.editor.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope

class CopyImageLayerTask(
    private val layer: TimelineLayer,
    private val context: Context,
    private val bakedUris: SnapshotStateMap<String, String>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A null layer URI throws here and ends up in the catch below.
            val raw = URLDecoder.decode(layer.uri!!, "UTF-8")
            val uri = Uri.parse(raw)
            // Named by layer id, so running again overwrites the same file.
            val dest = File(context.cacheDir, "img_layer_${layer.id}.png")
            
            // File URIs decode straight from the path, others through the content resolver. A null
            // stream gives a null bitmap.
            val bitmap = if (uri.scheme == "file" && uri.path != null) {
                BitmapFactory.decodeFile(uri.path)
            } else {
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
            }

            if (bitmap != null) {
                // PNG is lossless, so the quality argument is ignored.
                FileOutputStream(dest).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                bitmap.recycle()
            } else if (uri.scheme == "file" && uri.path != null) {
                // Secondary fallback
                val src = File(uri.path!!)
                // The source bytes are copied unchanged, whatever their format, under the .png
                // name.
                if (src.exists()) FileInputStream(src).use { i -> FileOutputStream(dest).use { i.copyTo(it) } }
            }

            // An empty or missing file records nothing.
            if (dest.exists() && dest.length() > 0) {
                bakedUris[layer.id] = dest.absolutePath
            }
        } catch (e: Exception) {
            Log.e("After Motion", "Failed to copy image layer ${layer.id}", e)
        }
    }
}
