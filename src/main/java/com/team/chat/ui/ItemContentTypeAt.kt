package com.team.chat.ui

private class ItemContentTypeAt<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int):Any? {
        // Index outside the list's range throws from List.get.
        val item = items[index]
        return contentType.invoke(item)
    }
}
