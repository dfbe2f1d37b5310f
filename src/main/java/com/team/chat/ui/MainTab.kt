/*
 * Lists the fixed main navigation tabs, each pairing a display label with a filled Material icon.
 */
package com.team.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(val label: String, val icon: ImageVector) {
    /**
     * Entry order fixes each tab's ordinal, so moving an entry changes its ordinal.
     */
    CHATS("消息", Icons.Filled.Chat),
    FRIENDS("好友", Icons.Filled.People),
    GROUPS("群聊", Icons.Filled.Groups),
    ME("我的", Icons.Filled.Person),
}
