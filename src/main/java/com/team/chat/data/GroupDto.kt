/*
 * Serializable group record; every field has a default, so missing keys still decode.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * An absent role decodes as "member".
 */
@Serializable data class GroupDto(
    val id: String = "", val name: String = "", val notice: String = "",
    val ownerId: String = "", val joinCode: String = "", val avatarSeed: Int = 0,
    val createdAt: Long = 0, val memberCount: Int = 0, val role: String = "member"
)
