/*
 * Serializable group-detail reply whose missing fields default to false and GroupDetail().
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable data class GroupDetailResponse(val ok: Boolean = false, val group: GroupDetail = GroupDetail())
