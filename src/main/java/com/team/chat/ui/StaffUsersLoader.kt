/*
 * Each call starts a coroutine that loads staff groups, setting busy while it runs and writing any
 * error message to the status state.
 */
package com.team.chat.ui

import androidx.compose.runtime.MutableState
import com.team.chat.data.StaffGroupDto
import com.team.chat.data.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StaffUsersLoader(private val scope: CoroutineScope, private val vm: ChatViewModel, private val user: UserDto, private val busy: MutableState<Boolean>, private val groups: MutableState<List<StaffGroupDto>>, private val target: MutableState<UserDto?>, private val status: MutableState<String>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            try {
                groups.value = vm.staffGroups()
                // The target is set only after the groups have loaded, so a failed load leaves it
                // unchanged.
                target.value = user
            } catch (e: Exception) {
                status.value = e.message ?: "加载失败"
            } finally {
                // This runs on success and on failure, so busy is cleared in both cases.
                busy.value = false
            }
        }
    }
}
