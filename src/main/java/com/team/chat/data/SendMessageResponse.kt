/*
 * Response body for a sent message, defaulting to not ok with an empty message.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val ok: Boolean = false,
    val message: MessageDto = MessageDto()
)
