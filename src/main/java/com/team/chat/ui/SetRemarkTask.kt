/*
 * Sets a user's remark through the repository and reports its Boolean result to onDone.
 */
package com.team.chat.ui

internal suspend fun ChatViewModel.setRemarkTask(userId: String, remark: String, onDone: (Boolean) -> Unit) {
    onDone(
        repository.setRemark(userId, remark)
    )
}
