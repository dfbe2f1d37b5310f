/*
 * Response holding friend requests in separate incoming and outgoing lists; absent keys decode as
 * false or empty.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestsResponse(
    val ok: Boolean = false,
    val incoming: List<FriendRequestDto> = emptyList(),
    val outgoing: List<FriendRequestDto> = emptyList()
)
