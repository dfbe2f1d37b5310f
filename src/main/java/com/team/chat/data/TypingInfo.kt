package com.team.chat.data

/** Thông tin 1 người đang gõ trong 1 conversation. */
data class TypingInfo(
    val convType: String,
    val convId: String,
    val userId: String,
    val nickname: String,
)
