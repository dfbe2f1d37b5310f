/*
 * Orders messages oldest first by ascending createdAt.
 */
package com.team.chat.data

internal class MessageCreatedAtComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = a.createdAt.compareTo(b.createdAt)
}
