/*
 * Success flag, false by default, and groups, empty when absent.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(
    val ok: Boolean = false,
    val groups: List<GroupDto> = emptyList(),
)
