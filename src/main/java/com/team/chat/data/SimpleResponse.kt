/*
 * Carries one reply shape whose fields are all optional, so replies that fill in different fields
 * can share this type.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that leaves out any of
 * these keys.
 */
@Serializable
data class SimpleResponse(
    val ok: Boolean = false,
    val error: String = "",
    val status: String = "",
    val requestId: String = "",
    val peerId: String = "",
    val groupId: String = "",
    val userId: String = "",
    val convType: String = "",
    val convId: String = "",
    val readerId: String = "",
    val lastReadAt: Long = 0L,
    val left: Boolean = false,
    val friendshipId: String = ""
)
