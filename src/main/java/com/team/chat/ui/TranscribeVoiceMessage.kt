/*
 * Fetches a transcript for a voice message by id and stores it in caller state. Failures are shown
 * through the view model, and the converting flag always resets.
 */
package com.team.chat.ui

import androidx.compose.runtime.MutableState
import com.team.chat.data.MessageDto

suspend fun transcribeVoiceMessage(
        vm: ChatViewModel,
        message: MessageDto,
        converting: MutableState<Boolean>,
        transcript: MutableState<String?>
) {
    converting.value = true
    try {
        transcript.value = vm.transcribeVoice(message.id)
    } catch (error: Exception) {
        vm.showError(error.message ?: "转文字失败")
    } finally {
        converting.value = false
    }
}
