/*
 * Holds one friend entry as a serializable record, combining the user's profile fields with
 * friendship details.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding succeed when keys are missing: relation becomes "none", other
 * strings empty, numbers zero.
 */
@Serializable
data class FriendDto(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val avatarSeed: Int = 0,
    val createdAt: Long = 0L,
    val friendshipId: String = "",
    val since: Long = 0L,
    val relation: String = "none",
    val remark: String = "",
    val displayName: String = ""
)
