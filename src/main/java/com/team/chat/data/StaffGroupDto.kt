/*
 * Serializable staff group record; absent fields decode to empty strings or zero.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class StaffGroupDto(
    val id: String = "",
    val name: String = "",
    val joinCode: String = "",
    val memberCount: Int = 0,
)
