package com.team.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.team.chat.ui.theme.BrandPrimary

// Dark enough that the white initial stays readable on each.
private val AvatarColors = listOf(
    BrandPrimary, Color(0xFF3B6FB6), Color(0xFFB0563B),
    Color(0xFF7A4FA3), Color(0xFF2F7D46), Color(0xFFA8436F),
)

/** The first character of [initials] on a square whose colour comes from the seed [accent]. */
@Composable
fun Avatar(initials: String, accent: Int, size: Dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 5)).background(AvatarColors[Math.floorMod(accent, AvatarColors.size)]),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
    }
}
