/*
 * Describes one chat message as a kotlinx-serializable record; every field has a default, so
 * decoding accepts input that leaves fields out.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: type becomes text, and sender, meta and replyTo stay
 * null.
 */
@Serializable
data class MessageDto(
    val id: String = "",
    val clientId: String? = null,
    val convType: String = "",
    val convId: String = "",
    val senderId: String = "",
    val sender: UserDto? = null,
    val content: String = "",
    val createdAt: Long = 0,
    val expiresAt: Long? = null,
    val type: String = "text",
    val meta: MessageMeta? = null,
    val mentions: List<String> = emptyList(),
    val replyTo: ReplyToDto? = null,
    val recalled: Boolean = false,
    val recalledAt: Long = 0
)
