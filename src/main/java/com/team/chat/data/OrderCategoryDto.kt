/*
 * One category's id and name, each defaulting to an empty string when absent.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderCategoryDto(
    val id: String = "",
    val name: String = ""
)
