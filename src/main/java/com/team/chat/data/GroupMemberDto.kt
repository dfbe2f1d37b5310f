/*
 * Serializable group member record; absent keys decode to defaults, with role falling back to
 * member.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberDto(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val avatarSeed: Int = 0,
    val createdAt: Long = 0L,
    val role: String = "member",
    val joinedAt: Long = 0L,
)
