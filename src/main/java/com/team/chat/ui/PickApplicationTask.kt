/*
 * Picks an application for an order through the repository and passes the returned order to
 * onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

internal suspend fun ChatViewModel.pickApplicationTask(orderId: String, applicationId: String, onResult: (OrderDto) -> Unit) {
    onResult(
        repository.pickApplication(orderId, applicationId)
    )
}
