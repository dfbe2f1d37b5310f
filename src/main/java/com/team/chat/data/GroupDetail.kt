package com.team.chat.data

import kotlinx.serialization.Serializable

/** 群详情 */
@Serializable
data class GroupDetail(
    val id: String = "",
    val name: String = "",
    val notice: String = "",
    val ownerId: String = "",
    val joinCode: String = "",
    val avatarSeed: Int = 0,
    val createdAt: Long = 0,
    val memberCount: Int = 0,
    /** 群内角色，默认 member */
    val role: String = "member",
    val members: List<GroupMemberDto> = emptyList(),
)
