/*
 * Holds the app's whole state as one immutable value; data class copy replaces individual fields
 * while keeping the rest.
 */
package com.team.chat.data

/**
 * Defaults describe startup: loading is true, authenticated and connected are false, and every
 * list, map and set starts empty.
 */
data class AppState(
    val loading: Boolean = true,
    val authenticated: Boolean = false,
    val me: UserDto? = null,
    val serverUrl: String = "",
    val conversations: List<ConversationDto> = emptyList(),
    val friends: List<FriendDto> = emptyList(),
    val groups: List<GroupDto> = emptyList(),
    val incomingRequests: List<FriendRequestDto> = emptyList(),
    val outgoingRequests: List<FriendRequestDto> = emptyList(),
    val messages: Map<String, List<MessageDto>> = emptyMap(),
    val onlineUsers: Set<String> = emptySet(),
    val readAt: Map<String, Long> = emptyMap(),
    val typing: TypingInfo? = null,
    val connected: Boolean = false,
    val activeConv: ActiveConv? = null,
    val failedMessages: Set<String> = emptySet()
)
