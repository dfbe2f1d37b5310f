/*
 * Decodable authentication reply; property defaults let absent fields decode to false, empty or
 * zero.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val user: UserDto = UserDto(),
    val token: String = "",
    val expiresAt: Long = 0,
    val error: String = ""
)
