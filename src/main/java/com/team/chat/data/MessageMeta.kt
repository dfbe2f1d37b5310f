/*
 * Serializable attachment metadata; every field has an empty or zero default, so absent keys still
 * decode.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageMeta(
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val size: Int = 0,
    val name: String = "",
    val mime: String = "",
    val durationMs: Int = 0,
    val autoTranscribe: Boolean = false,
)
