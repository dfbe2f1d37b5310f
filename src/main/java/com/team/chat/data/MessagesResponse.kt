/*
 * Message-list reply; absent fields decode as false and an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val ok: Boolean = false, val messages: List<MessageDto> = emptyList())
