/*
 * Uploads image bytes via the repository and passes the response to onResult; exceptions reach the
 * caller.
 */
package com.team.chat.ui

import com.team.chat.data.UploadResponse

suspend fun ChatViewModel.uploadImageAndReport(
        bytes: ByteArray,
        contentType: String,
        onResult: (UploadResponse) -> Unit
) {
    onResult(repository.uploadImage(bytes, contentType))
}
