/*
 * Fetches order categories from the repository and passes the list to onResult.
 */
package com.team.chat.ui

import com.team.chat.data.OrderCategoryDto

internal suspend fun ChatViewModel.orderCategoriesTask(onResult: (List<OrderCategoryDto>) -> Unit) {
    onResult(
        repository.orderCategories()
    )
}
