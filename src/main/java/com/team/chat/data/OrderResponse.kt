/*
 * Serializable order reply; an absent order decodes as a default OrderDto, ok as false.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(
    val ok: Boolean = false,
    val order: OrderDto = OrderDto()
)
