/*
 * Orders conversations newest first by swapping operands, so larger lastAt sorts earlier.
 */
package com.team.chat.data

internal class LastAtDescendingComparator : Comparator<ConversationDto> {
    override fun compare(a: ConversationDto, b: ConversationDto): Int =
        b.lastAt.compareTo(a.lastAt)
}
