/*
 * Forwards socket callbacks into shared ChatRepository state, first checking the captured
 * generation against repository.socketGeneration, so only the current socket can send a hello,
 * change the connection flag or schedule reconnects.
 */
package com.team.chat.data

import com.team.chat.net.ChatSocket
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

// Callbacks from a socket of an older generation are ignored.
internal class ChatRepositorySocketListener(
    private val generation: Int,
    private val repository: ChatRepository
) : ChatSocket.Listener {
    override fun onOpen() {
        if (generation != repository.socketGeneration) return
        repository.socket?.send("voice:hello")
        // Resets backoff to 1000 ms once a connection succeeds.
        repository.reconnectDelay = 1000L
        repository._state.update { it.copy(connected = true) }
    }

    override fun onEvent(event: JsonObject) {
        if (generation != repository.socketGeneration) return
        // A voice handler returning true consumes the event; false or a null handler falls
        // through.
        if (repository.voiceEvent?.invoke(event) == true) return
        repository.handleEvent(event)
    }

    override fun onClosed(reason: String) {
        if (generation != repository.socketGeneration) return
        repository.voiceDisconnect?.invoke()
        repository._state.update { it.copy(connected = false) }
        repository.scheduleReconnect()
    }

    override fun onUnauthorized() {
        if (generation != repository.socketGeneration) return
        // Cleared so a pending reconnect does not run after authorization fails.
        repository.reconnectJob?.cancel()
        repository.reconnectJob = null
        repository.handleUnauthorized()
    }
}
