/*
 * Pairs an ok flag with applications; missing keys decode to false and an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderApplicationsResponse(
    val ok: Boolean = false,
    val applications: List<OrderApplicationDto> = emptyList(),
)
