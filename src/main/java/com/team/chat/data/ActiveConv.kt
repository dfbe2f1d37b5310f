package com.team.chat.data

/**
 * 当前会话身份（单聊/群聊共用）。
 * title：顶栏显示名；peerId：单聊对端身份（默认空串）。
 */
data class ActiveConv(
    val convType: String,
    val convId: String,
    val title: String,
    val peerId: String = "",
)
