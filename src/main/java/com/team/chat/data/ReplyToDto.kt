package com.team.chat.data

import kotlinx.serialization.Serializable

/** The message a reply quotes. */
@Serializable
data class ReplyToDto(
    val id: String = "",
    val nickname: String = "",
    val content: String = "",
    val type: String = "text",
)
