/*
 * Shows the app's single Compose screen: it turns on edge-to-edge drawing, then renders
 * TeamChatRoot inside TEAMChatTheme with a scaled density provided to everything below it.
 */
package com.team.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.team.chat.ui.theme.TEAMChatTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On a device with density 3.0, the provided density is 2.61, so a 100.dp element is drawn
        // 261 px wide instead of 300.
        setContent {
            // 固定浅色主题：不跟随系统深色模式。
            val base = LocalDensity.current
            // Density is 0.87 of the device's own, while fontScale keeps the system text-size
            // setting.
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = base.density * 0.87f,
                    fontScale = base.fontScale,
                ),
            ) {
                TEAMChatTheme(darkTheme = false) { TeamChatRoot() }
            }
        }
    }
}
