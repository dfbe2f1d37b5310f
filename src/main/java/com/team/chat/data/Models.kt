/*
 * Builds conversation keys and private ids, and finds the other participant in a private id.
 */
package com.team.chat.data

fun convKey(convType: String, convId: String) = "$convType:$convId"

/**
 * Ordering the pair makes privateConvId("b", "a") and privateConvId("a", "b") both "a|b".
 */
fun privateConvId(a: String, b: String): String =
    if (a <= b) "$a|$b" else "$b|$a"

fun peerOf(convId: String, selfId: String): String {
    val parts = convId.split('|')
    // Ids without exactly one '|' give an empty peer.
    if (parts.size != 2) return ""
    return if (parts[0] == selfId) parts[1] else parts[0]
}
