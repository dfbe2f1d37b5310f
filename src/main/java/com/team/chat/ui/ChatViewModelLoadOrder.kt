/*
 * Loads one order by id from the repository and passes it to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

suspend fun ChatViewModel.loadOrder(orderId: String, onResult: (OrderDto) -> Unit) {
    onResult(repository.order(orderId))
}
