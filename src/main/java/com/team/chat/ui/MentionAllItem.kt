/*
 * Renders a tappable row in a lazy list that appends a fixed mention token to the shared input
 * text and then closes the mention picker. Both the input and the picker flag are caller-owned
 * MutableState values, so the change shows up wherever the caller reads them.
 */
package com.team.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.team.chat.data.GroupMemberDto
import com.team.chat.ui.components.Avatar
import com.team.chat.ui.theme.TextTertiary

@Composable
internal fun LazyItemScope.MentionAllItem(
    input: MutableState<String>,
    showMentionPicker: MutableState<Boolean>,
    candidates: List<GroupMemberDto>
) {
    // Keyed on the input state object, so the same click lambda is reused across recompositions
    // while that object stays the same.
    val insert = remember(input) {
        {
            // A space is added only when there is text that does not already end in one: "hi"
            // becomes "hi @…", "hi " gets no extra space, and empty input gets no leading space.
            val needsSpace = input.value.isNotEmpty() && !input.value.endsWith(" ")
            val prefix = if (needsSpace) " " else ""
            // The trailing space keeps whatever is typed next apart from the mention.
            input.value = input.value + prefix + "@全体成员 "
            showMentionPicker.value = false
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = insert)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(initials = "全", accent = 0, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text("全体成员", fontWeight = FontWeight.Medium)
            // The count is simply the size of the candidates list passed in.
            Text("提醒群里的 ${candidates.size} 位成员", color = TextTertiary, fontSize = 12.sp)
        }
    }
}
