/*
 * Loads the orders for a given scope from the repository and passes the list to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderDto

suspend fun ChatViewModel.loadOrders(scope: String, onResult: (List<OrderDto>) -> Unit) {
    onResult(repository.orders(scope))
}
