package com.team.chat.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemKeyAtIndex<T>(

    private val key: (T) -> Any,

    private val items: List<T>,
) : (Int) -> Any {

    /**
     * idx must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
