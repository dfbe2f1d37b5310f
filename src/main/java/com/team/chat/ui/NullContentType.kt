/*
 * A content-type function that returns null for every item.
 */
package com.team.chat.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?):Any? {
        return null
    }
}
