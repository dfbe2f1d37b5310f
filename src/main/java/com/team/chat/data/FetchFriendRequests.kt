/*
 * Loads friend requests, yielding null instead of throwing when the call fails.
 */
package com.team.chat.data

internal suspend fun ChatRepository.fetchFriendRequests(): FriendRequestsResponse? =
    runCatching { api.friendRequests() }.getOrNull()
