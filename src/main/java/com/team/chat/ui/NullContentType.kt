package com.team.chat.ui

/**
 * Gives every item the same null content type, so all items share one type.
 */
private val NullContentType: (Any?) -> Any? = { null }
