package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * One row of the conversations tab. Every field has a default, so a reply missing any key still
 * decodes.
 */
@Serializable
data class ConversationDto(
    val convType: String = "",
    val convId: String = "",
    val title: String = "",
    val avatarSeed: Int = 0,
    val lastMessage: MessageDto? = null,
    val lastAt: Long = 0,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
)
