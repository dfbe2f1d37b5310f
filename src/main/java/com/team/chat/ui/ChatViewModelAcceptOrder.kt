/*
 * Accepts an order through the repository and passes the returned order to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

suspend fun ChatViewModel.acceptOrder(orderId: String, onResult: (OrderDto) -> Unit) {
    onResult(repository.acceptOrder(orderId))
}
