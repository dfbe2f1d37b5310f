/*
 * Holds a decoded group-creation reply, where absent fields fall back to false, a default GroupDto
 * and an empty invited list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupResponse(
    val ok: Boolean = false,
    val group: GroupDto = GroupDto(),
    val invited: List<String> = emptyList()
)
