/*
 * Stores one JPEG per document side in the app's files directory, keyed by DocumentState, and
 * sends the stored set to the verification service. checkPhotos copies the map, then on a new
 * thread posts the photos as base64 JSON and parses photo issues and fields from the answer. Any
 * exception along the way becomes a failed Result. The callback runs on the main thread in every
 * case.
 */
package com.sdk.getidlib.model.data.repository.photo

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.model.entity.documents.Mask
import com.sdk.getidlib.model.entity.documents.PhotoIssues
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The document photos per side, and their check by the verification service. */
object PhotoRepository {
    val photos = mutableMapOf<DocumentState, File>()

    fun saveImage(side: DocumentState, image: Bitmap, context: Context) {
        // Each side has one fixed name, such as document_front.jpg for FRONT, so saving a side
        // again overwrites its file.
        val file = File(context.filesDir, "document_${side.name.lowercase()}.jpg")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        photos[side] = file
    }

    fun removeImage(side: DocumentState) {
        // For a side with no photo, remove returns null, so nothing is deleted.
        photos.remove(side)?.delete()
    }

    /**
     * Posts the photos as JSON to [url] off the main thread ("front" holds a single photo), and
     * gives the photo issues and the fields read off the document on the main thread.
     */
    fun checkPhotos(url: String, callback: (Result<Pair<PhotoIssues, List<Field>>>) -> Unit) {
        // The thread works on this copy, so later saves or removals don't change the request being
        // built.
        val sides = photos.toMap()
        thread {
            val result = runCatching {
                val request = JSONObject()
                sides.forEach { (side, file) ->
                    request.put(if (side == DocumentState.BACK) "back" else "front", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                }
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(request.toString().toByteArray()) }
                // A status of 400 or above makes inputStream throw, and runCatching turns that
                // into a failure.
                val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val issues = answer.optJSONObject("photoIssues")
                PhotoIssues(issues?.optJSONArray("front")?.strings(), issues?.optJSONArray("back")?.strings()) to
                    answer.optJSONArray("fields").objects().map {
                        Field(it.getString("fieldType"), it.opt("content") as? String, it.optJSONObject("mask")?.let { mask -> Mask(mask.getString("pattern")) })
                    }
            }
            Handler(Looper.getMainLooper()).post { callback(result) }
        }
    }

    private fun JSONArray.strings() = List(length()) { getString(it) }

    private fun JSONArray?.objects() = List(this?.length() ?: 0) { this!!.getJSONObject(it) }
}
