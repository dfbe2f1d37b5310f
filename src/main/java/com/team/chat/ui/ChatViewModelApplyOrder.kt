/*
 * Applies for an order with a note and passes the returned order to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

suspend fun ChatViewModel.applyOrder(orderId: String, note: String, onResult: (OrderDto) -> Unit) {
    onResult(repository.applyOrder(orderId, note))
}
