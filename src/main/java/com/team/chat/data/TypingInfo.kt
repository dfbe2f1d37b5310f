package com.team.chat.data

/** One user typing in one conversation. */
data class TypingInfo(
    val convType: String,
    val convId: String,
    val userId: String,
    val nickname: String,
)
