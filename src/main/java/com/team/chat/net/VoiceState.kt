/*
 * Snapshot of one voice call, replaced or copied by VoiceController.
 */
package com.team.chat.net

data class VoiceState(
    val id: String = "",
    val title: String = "",
    val incoming: Boolean = false,
    val active: Boolean = false,
    val accepting: Boolean = false,
    val muted: Boolean = false,
    val error: String = "")
