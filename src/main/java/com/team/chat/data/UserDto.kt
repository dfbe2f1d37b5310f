/*
 * Holds a user record for kotlinx.serialization; every property has a default, so decoding input
 * that omits fields still builds a full object.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val role: String = "user",
    val vipExpiresAt: Long? = null,
    val messageRetentionMinutes: Int = 720,
    val officialGroupId: String = "g_official",
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val avatarSeed: Int = 0,
    val createdAt: Long = 0,
    val relation: String = "none",
    val phone: String? = null,
    val disabled: Boolean = false,
)
