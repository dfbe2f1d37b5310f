/*
 * Serializable reply with an ok flag, a group and an alreadyMember flag; absent JSON keys decode
 * to the declared defaults.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinGroupResponse(
    val ok: Boolean = false,
    val group: GroupDto = GroupDto(),
    val alreadyMember: Boolean = false,
)
