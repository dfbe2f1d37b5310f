package com.team.chat.data

/** One-off messages for the snackbar. */
sealed class UiEvent {
    data class Toast(val message: String) : UiEvent()
    data class Error(val message: String) : UiEvent()
}
