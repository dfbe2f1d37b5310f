/*
 * Wire shape of a user-list reply; any missing field falls back to false or an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class UsersResponse(
    val ok: Boolean = false,
    val users: List<UserDto> = emptyList(),
)
