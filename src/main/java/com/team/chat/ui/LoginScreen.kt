/*
 * Renders the sign-in form, which switches between logging in and registering, checks the fields
 * locally and hands the values to the caller's callbacks. The typed values and the mode live in
 * rememberSaveable state, so they survive configuration changes. Validation messages go through
 * the shared view model's showError, while the request itself and the loading flag belong to the
 * caller.
 */
package com.team.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.team.chat.ui.theme.TextTertiary

/** Log in, or register a new account; empty fields are refused here, before any request. */
@Composable
fun LoginScreen(
    loading: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
) {
    // The same view model as TeamChatRoot's, whose snackbar shows the error.
    val vm: ChatViewModel = viewModel()
    // Switching modes only hides the nickname field; its typed value stays in state and comes back
    // when registration is chosen again.
    var registering by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("TEAM Chat", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        Text(if (registering) "注册新账号" else "登录你的账号", color = TextTertiary)
        Spacer(Modifier.height(20.dp))
        // Trimmed on every edit, so leading or trailing spaces never enter the username; the
        // password is kept exactly as typed.
        OutlinedTextField(username, { username = it.trim() }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
        if (registering) {
            OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
        }
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Spacer(Modifier.height(16.dp))
        // Disabled while the caller reports loading, which keeps a second tap from starting
        // another request before the first one finishes.
        Button(
            onClick = {
                when {
                    // Branches are checked in order, so a blank username or password is reported
                    // first: registering with username "amy", an empty password and an empty
                    // nickname shows only this first message.
                    username.isBlank() || password.isBlank() -> vm.showError("请输入用户名和密码")
                    registering && nickname.isBlank() -> vm.showError("请输入昵称")
                    // The nickname is trimmed only here, at submit, so the field keeps any spaces
                    // the user typed; the blank check above already ignores them.
                    registering -> onRegister(username, nickname.trim(), password)
                    else -> onLogin(username, password)
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (loading) "请稍候…" else if (registering) "注册" else "登录") }
        // Flipping the mode also changes the header and button labels above, which all read
        // registering.
        TextButton(onClick = { registering = !registering }, modifier = Modifier.fillMaxWidth()) {
            Text(if (registering) "已有账号？去登录" else "没有账号？注册新账号")
        }
    }
}
