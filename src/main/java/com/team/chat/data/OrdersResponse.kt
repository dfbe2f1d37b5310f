/*
 * Holds an orders reply; missing fields decode as false and an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class OrdersResponse(
    val ok: Boolean = false,
    val orders: List<OrderDto> = emptyList()
)
