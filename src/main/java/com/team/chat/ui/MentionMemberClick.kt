/*
 * Builds a click handler that appends an @-mention of the member's nickname (or username if the
 * nickname is blank) and hides the picker.
 */
package com.team.chat.ui

import androidx.compose.runtime.MutableState

import com.team.chat.data.GroupMemberDto

internal fun mentionMemberClick(
    member: GroupMemberDto,
    input: MutableState<String>,
    showMentionPicker: MutableState<Boolean>,
): () -> Unit = {
    val display = member.nickname.ifBlank { member.username }
    val needsSpace = input.value.isNotEmpty() && !input.value.endsWith(" ")
    val prefix = if (needsSpace) " " else ""
    input.value = input.value + prefix + "@" + display + " "
    showMentionPicker.value = false
}
