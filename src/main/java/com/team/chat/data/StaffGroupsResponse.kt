/*
 * Serializable response holding a success flag and staff groups; absent fields decode as false or
 * an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class StaffGroupsResponse(
    val ok: Boolean = false,
    val groups: List<StaffGroupDto> = emptyList(),
)
