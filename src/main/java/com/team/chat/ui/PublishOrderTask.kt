/*
 * Publishes an order through the repository with these fields in this order, passing the returned
 * order to onResult only if the call does not throw.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

internal suspend fun ChatViewModel.publishOrderTask(
    title: String,
    description: String,
    category: String,
    reward: Int,
    location: String,
    mode: String,
    onResult: (OrderDto) -> Unit
) {
    onResult(
        repository.publishOrder(title, description, category, reward, location, mode)
    )
}
