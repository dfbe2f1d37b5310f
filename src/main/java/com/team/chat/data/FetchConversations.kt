/*
 * Loads conversations, keeping the snapshot's list if the API call throws.
 */
package com.team.chat.data

internal suspend fun ChatRepository.fetchConversations(snapshot: AppState): List<ConversationDto> =
    runCatching { api.conversations() }.getOrDefault(snapshot.conversations)
