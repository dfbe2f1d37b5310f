/*
 * Serializable reply holding an ok flag and a user; missing JSON keys fall back to the defaults.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val ok: Boolean = false,
    val user: UserDto = UserDto(),
)
