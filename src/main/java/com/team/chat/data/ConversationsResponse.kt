/*
 * Holds a decoded conversations reply, where absent fields default to false and an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(
    val ok: Boolean = false,
    val conversations: List<ConversationDto> = emptyList()
)
