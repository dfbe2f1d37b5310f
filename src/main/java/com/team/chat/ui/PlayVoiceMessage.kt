/*
 * Plays one voice message by tearing down any earlier player and file, loading the audio through
 * the view model and starting a new MediaPlayer. Progress and results go into the caller's Compose
 * state holders. Errors are reported through the view model instead of being thrown.
 */
package com.team.chat.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.team.chat.data.MessageDto
import java.io.File

suspend fun playVoiceMessage(
        vm: ChatViewModel,
        message: MessageDto,
        loading: MutableState<Boolean>,
        playerState: MutableState<MediaPlayer?>,
        fileState: MutableState<File?>,
        playingState: MutableState<Boolean>
) {
    loading.value = true
    try {
        // Clearing the previous player and file first keeps at most one player and one loaded file
        // per set of state holders.
        playerState.value?.release()
        playingState.value = false
        fileState.value?.delete()
        val file = vm.loadVoiceFile(message.meta?.url.orEmpty())
        fileState.value = file
        // Stored before preparing so a failed player is still released on dispose
        val player = MediaPlayer()
        playerState.value = player
        player.apply {
            setDataSource(file.absolutePath)
            setOnCompletionListener { playingState.value = false }
            // prepare runs synchronously; if it or start throws, the catch shows the error and
            // playing stays false.
            prepare()
            start()
        }
        playingState.value = true
    } catch (error: Exception) {
        vm.showError(error.message ?: "语音播放失败")
    } finally {
        // Runs on success and failure alike, so the loading indicator always clears.
        loading.value = false
    }
}
