/*
 * Searches users by query through the repository and passes the results to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.UserDto

internal suspend fun ChatViewModel.searchUsersTask(query: String, onResult: (List<UserDto>) -> Unit) {
    onResult(
        repository.searchUsers(query)
    )
}
