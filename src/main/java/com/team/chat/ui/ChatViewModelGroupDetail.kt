/*
 * Fetches a group's details from the repository and hands them to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.GroupDetail

suspend fun ChatViewModel.groupDetail(groupId: String, onResult: (GroupDetail) -> Unit) {
    onResult(repository.groupDetail(groupId))
}
