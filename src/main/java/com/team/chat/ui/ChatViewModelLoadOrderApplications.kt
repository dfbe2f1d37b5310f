/*
 * Loads the applications for one order from the repository and passes the list to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderApplicationDto

suspend fun ChatViewModel.loadOrderApplications(orderId: String, onResult: (List<OrderApplicationDto>) -> Unit) {
    onResult(repository.orderApplications(orderId))
}
