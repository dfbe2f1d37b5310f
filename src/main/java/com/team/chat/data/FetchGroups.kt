/*
 * Loads groups, keeping the snapshot's list if the API call throws.
 */
package com.team.chat.data

internal suspend fun ChatRepository.fetchGroups(snapshot: AppState): List<GroupDto> =
    runCatching { api.groups() }.getOrDefault(snapshot.groups)
