/*
 * Builds the dispose handler for a voice message effect, which detaches the lifecycle observer and
 * cleans up playback resources.
 */
package com.team.chat.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

fun VoiceMessageDisposable(
        owner: LifecycleOwner,
        observer: LifecycleEventObserver,
        playerState: MutableState<MediaPlayer?>,
        fileState: MutableState<File?>
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // State is read when dispose runs, so this frees the latest player and file, including a
        // player whose prepare failed.
        playerState.value?.release()
        fileState.value?.delete()
    }
}
