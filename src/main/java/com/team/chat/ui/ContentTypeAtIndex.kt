package com.team.chat.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class ContentTypeAtIndex<T>(

    private val contentType: (T) -> Any?,

    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * idx must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
