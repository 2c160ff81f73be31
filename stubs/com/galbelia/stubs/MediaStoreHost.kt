/*
 * Stand-in for the device's media library, MediaStore's provider (the `media` authority), which the
 * start registers on the host: Robolectric's own (FakeMediaProvider) keeps one table and answers each
 * collection with all of its rows, so the picker would list a video among the images and an image
 * among the videos. Rows are kept per collection (videos, images, audio), each with the columns it
 * was inserted with, an _ID unique over all of them and its file (_DATA: the given one, else
 * RELATIVE_PATH/DISPLAY_NAME under the external storage, where the export looks for it). A query
 * answers a collection's rows, or an item's one row, with the asked columns (all when none are asked),
 * and none while the app lacks the permission to read that kind of media (the device's items are not its own);
 * getType gives its MIME_TYPE, openFile opens its file in the asked mode; update puts the values into
 * it (the export's pending flag), delete drops it and its file.
 * Created on the main thread, it first has the host's native runtime fill its table of JNI classes
 * (see onCreate).
 */
package com.galbelia.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer

class MediaStoreHost : ContentProvider() {
    private val rows = mutableMapOf<String?, MutableList<ContentValues>>()
    private var lastId = 0L
    private val readPermissions = mapOf(
        "video" to Manifest.permission.READ_MEDIA_VIDEO,
        "images" to Manifest.permission.READ_MEDIA_IMAGES,
        "audio" to Manifest.permission.READ_MEDIA_AUDIO
    )

    // The host's native runtime fills its table of JNI classes on the first call that needs it, through a
    // JNIEnv kept in one global that each call overwrites: two threads at once (the picker decoding the
    // thumbnails of two images) can fill it through the other thread's and abort the JVM ("Class not found:
    // java/nio/FloatBuffer"). A copy into a buffer, which needs it, fills it here on the main thread first.
    override fun onCreate() = true.also { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4)) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply {
            put(MediaColumns._ID, ++lastId)
            if (!containsKey(MediaColumns.DATA)) {
                put(MediaColumns.DATA, File(Environment.getExternalStorageDirectory(), "${getAsString(MediaColumns.RELATIVE_PATH).orEmpty()}/${getAsString(MediaColumns.DISPLAY_NAME)}").path)
            }
        }
        rows.getOrPut(uri.path) { mutableListOf() } += row
        return ContentUris.withAppendedId(uri, lastId)
    }

    /** A collection's rows, or the one row of an item's Uri (its collection's Uri and its _ID). */
    private fun rowsOf(uri: Uri): List<ContentValues> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return rows[uri.path].orEmpty()
        return rows[uri.path!!.substringBeforeLast('/')].orEmpty().filter { it.getAsLong(MediaColumns._ID) == id }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): MatrixCursor {
        val permission = readPermissions[uri.pathSegments.getOrNull(1)]
        val found = if (permission == null || context!!.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) rowsOf(uri) else emptyList()
        val columns = projection ?: found.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = rowsOf(uri).firstOrNull()?.getAsString(MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(rowsOf(uri).singleOrNull()?.getAsString(MediaColumns.DATA) ?: throw FileNotFoundException(uri.toString()))
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        rowsOf(uri).onEach { it.putAll(values) }.size

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        rowsOf(uri).onEach { row -> File(row.getAsString(MediaColumns.DATA)).delete(); rows.values.forEach { it.remove(row) } }.size
}
