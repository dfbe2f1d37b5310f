/*
 * Serializable category-list reply; absent fields decode as false and an empty list.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderCategoriesResponse(
    val ok: Boolean = false,
    val categories: List<OrderCategoryDto> = emptyList()
)
