/*
 * Loads friends, keeping the snapshot's list if the API call throws.
 */
package com.team.chat.data

internal suspend fun ChatRepository.fetchFriends(snapshot: AppState): List<FriendDto> =
    runCatching { api.friends() }.getOrDefault(snapshot.friends)
