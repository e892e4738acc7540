/*
 * Streams a file into an OkHttp request body in 8 KiB chunks and reports whole-number percentages
 * for a message id to an optional listener as bytes are written.
 */
package app.upload

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * RequestBody that reports upload progress while writing file bytes.
 */
class ProgressFileRequestBody(
    private val file: File,
    private val messageId: String,
    private val contentType: String,
    private var progressListener: ((String, Int) -> Unit)?,
) : RequestBody() {
    /**
     * -1 matches no real percent, so the first chunk's 0 is always reported.
     */
    private var lastPercent = -1

    override fun contentLength(): Long = file.length()

    override fun contentType(): MediaType? = contentType.toMediaTypeOrNull()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val fileSize = file.length()
        val buffer = ByteArray(8 * 1024)
        val input = FileInputStream(file)
        // A failure while copying closes the file and is passed on, so the upload fails short of 100.
        input.use {
            var uploadedBytes = 0.0
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                // Uses the bytes sent before this chunk, so a 20480-byte file reports 0, 40 and
                // 80, then 100 after the loop.
                val percent = ((uploadedBytes / fileSize) * 100).toInt()
                uploadedBytes += read.toDouble()
                if (percent != lastPercent) {
                    progressListener?.invoke(messageId, percent)
                }
                lastPercent = percent
                sink.write(buffer, 0, read)
            }
        }
        // Sent even for an empty file, whose first read ends the loop at once.
        progressListener?.invoke(messageId, 100)
    }
}
