package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Server response to a file upload.
 */
@Serializable
data class UploadResponse(
    val ok: Boolean = false,
    val type: String = "",
    val url: String = "",
    val name: String = "",
    val mime: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val size: Int = 0,
)
