/*
 * Runs a message search through the repository and passes the resulting list to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.MessageDto

internal suspend fun ChatViewModel.searchMessagesTask(query: String, onResult: (List<MessageDto>) -> Unit) {
    onResult(
        repository.searchMessages(query)
    )
}
