/*
 * Models a friends-list reply: a success flag plus the friends.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as false and an empty list.
 */
@Serializable
data class FriendsResponse(
    val ok: Boolean = false,
    val friends: List<FriendDto> = emptyList()
)
