/*
 * Refines another message comparator by ascending id, consulted only when it reports a tie.
 */
package com.team.chat.data

internal class ThenByIdComparator(
    private val previous: Comparator<MessageDto>
) : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int {
        val base = previous.compare(a, b)
        // Equal timestamps give 0, so ids decide.
        return if (base != 0) base else a.id.compareTo(b.id)
    }
}
