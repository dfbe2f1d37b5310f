package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Defaults let a reply missing a field decode as ok=false.
 */
@Serializable
data class RemoveMemberResponse(val ok: Boolean = false, val userId: String = "")
