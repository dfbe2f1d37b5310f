/*
 * Shows the login screen until the view-model state is authenticated, then the main screen with an
 * optional chat screen and the voice panel on top. Events from the view model become snackbars,
 * and the voice call is hung up when the app stops or this composable leaves composition.
 */
package com.team.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.team.chat.data.UiEvent
import com.team.chat.ui.ChatScreen
import com.team.chat.ui.ChatViewModel
import com.team.chat.ui.LoginScreen
import com.team.chat.ui.MainScreen
import com.team.chat.ui.VoicePanel

@Composable
fun TeamChatRoot(vm: ChatViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition.
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions, so the event collector and the screens share
    // it.
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // 进入后台（ON_STOP）时挂断通话；组件销毁时移除监听并再次挂断。
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) vm.voice.hangup()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            vm.voice.hangup()
        }
    }

    // Keyed on Unit, so this runs once per entry into composition; showSnackbar suspends until
    // dismissed, so events are shown one at a time in order.
    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            when (e) {
                is UiEvent.Toast -> snackbarHostState.showSnackbar(e.message)
                is UiEvent.Error -> snackbarHostState.showSnackbar(e.message)
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        if (!state.authenticated) {
            LoginScreen(
                loading = state.loading,
                onLogin = { u, p -> vm.login(u, p) {} },
                onRegister = { u, n, p -> vm.register(u, n, p) {} }
            )
            // This host exists only in the login branch and is padded to stay above the navigation
            // bar and keyboard.
            SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().imePadding())
        } else {
            // The same host state is passed in; this branch adds no SnackbarHost of its own.
            MainScreen(state, vm, snackbarHostState)
            if (state.activeConv != null) {
                // 返回键关闭当前会话
                BackHandler { vm.closeConversation() }
                // Drawn after MainScreen in the Box, so it stacks on top of it.
                ChatScreen(state, vm)
            }
            // Composed last, so it draws above both screens.
            VoicePanel(vm)
        }
    }
}
