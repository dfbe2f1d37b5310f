/*
 * Decoded reply to adding members; missing fields fall back to false and an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class AddedMembersResponse(val ok: Boolean = false, val added: List<String> = emptyList())
