/*
 * Builds the dispose handler for a voice recording effect. It detaches the lifecycle observer,
 * stops and releases the current recorder, and then deletes the recording file.
 */
package com.team.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import android.media.MediaRecorder
import java.io.File

fun DisposableEffectScope.VoiceRecordDisposable(
        owner: LifecycleOwner,
        observer: LifecycleEventObserver,
        file: File,
        recorderState: MutableState<MediaRecorder?>
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // stop can throw if recording never started or already stopped; runCatching keeps release
        // and file deletion running anyway.
        runCatching { recorderState.value?.stop() }
        runCatching { recorderState.value?.release() }
        file.delete()
    }
}
