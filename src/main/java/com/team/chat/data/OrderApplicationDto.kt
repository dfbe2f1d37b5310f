/*
 * Holds one user's application to an order; keys missing from the input decode to the defaults,
 * with status falling back to pending.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderApplicationDto(
    val id: String = "",
    val orderId: String = "",
    val userId: String = "",
    val nickname: String = "",
    val username: String = "",
    val avatarSeed: Int = 0,
    val note: String = "",
    val status: String = "pending",
    val createdAt: Long = 0L,
)
