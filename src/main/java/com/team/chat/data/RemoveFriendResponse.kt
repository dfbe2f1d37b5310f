/*
 * Holds a friend-removal reply; every field has a default, so absent keys still decode.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoveFriendResponse(
    val ok: Boolean = false,
    val removed: Boolean = false,
    val peerId: String = ""
)
