/*
 * Sends a status action for an order through the repository and passes the returned order to
 * onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

suspend fun ChatViewModel.changeOrderStatus(orderId: String, action: String, onResult: (OrderDto) -> Unit) {
    onResult(repository.changeOrderStatus(orderId, action))
}
