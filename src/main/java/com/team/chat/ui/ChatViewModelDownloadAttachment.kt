/*
 * Downloads an attachment with a bearer token into the cache's attachments folder and returns the
 * file. A failed response throws before any output file is opened.
 */
package com.team.chat.ui

import android.app.Application
import com.team.chat.net.SecureTransport
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.util.UUID
import okhttp3.Request

fun ChatViewModel.downloadAttachment(name: String, target: URI, token: String): File {
    val dir = File(getApplication<Application>().cacheDir, "attachments")
    dir.mkdirs()
    // Each disallowed character becomes "_", so "my file.pdf" gives "my_file.pdf".
    val safeName = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
    // A random UUID prefix keeps same-named downloads apart.
    val output = File(dir, "${UUID.randomUUID()}-$safeName")
    val request = Request.Builder().url(target.toString()).header("Authorization", "Bearer $token").build()
    SecureTransport.execute(request).use { response ->
        if (!response.isSuccessful) throw IOException("附件无法访问或已过期")
        FileOutputStream(output).use { out ->
            response.body!!.byteStream().use { input -> input.copyTo(out) }
        }
    }
    return output
}
