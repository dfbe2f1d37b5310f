/*
 * Serializable friend request record; every field has a default, so absent keys still decode.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestDto(
    val id: String = "",
    val direction: String = "",
    val createdAt: Long = 0L,
    val user: UserDto = UserDto()
)
