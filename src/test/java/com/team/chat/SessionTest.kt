/*
 * Checks that a saved session resumes at start and that a 401 signs the user out. Each test writes
 * a registered peer's token into SessionStore before MainActivity launches, so the app starts
 * already signed in. resume takes the activity's ChatViewModel, waits until it is connected, runs
 * the check and then closes the scenario. After the peer logs out on the server, either an API
 * refresh or a refused socket reconnect brings back the login screen.
 */
package com.team.chat

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.team.chat.data.SessionStore
import com.team.chat.ui.ChatViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The saved session resumes at start; a 401 from the API or the socket signs out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    /**
     * An empty rule, because the activity may only launch after the token has been stored.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun resume(peer: Peer, check: (ActivityScenario<MainActivity>, ChatViewModel) -> Unit) {
        // The token must be in place before launch; set afterwards, the app would start signed
        // out.
        SessionStore(ApplicationProvider.getApplicationContext()).token = peer.token
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: ChatViewModel
            // Taken from the activity's own ViewModelStore, so this is the instance the screens
            // use.
            scenario.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
            rule.waitUntilTrue { vm.state.value.connected }
            check(scenario, vm)
        }
    }

    @Test fun savedTokenResumesAndAnApi401SignsOut() {
        val peer = Peer()
        resume(peer) { _, vm ->
            rule.waitText("暂无会话")
            assertEquals(peer.user.id, vm.getMyId())
            // Ends the session on the server while the app still holds the token.
            runBlocking { peer.api.logout() }
            // The refresh's API calls meet the 401 that signs the app out.
            vm.refreshAll()
            rule.waitText("登录你的账号")
            rule.waitText("登录已失效，请重新登录")
            assertNull(SessionStore(ApplicationProvider.getApplicationContext()).token)
        }
    }

    @Test fun aSocket401SignsOut() {
        val peer = Peer()
        resume(peer) { _, vm ->
            runBlocking { peer.api.logout() }
            // The server drops the socket; the reconnect is refused with 401.
            server.connectionsOf(peer.user.id).forEach { it.close() }
            rule.waitUntilTrue { !vm.state.value.connected }
            // Two seconds of main-looper time let the scheduled reconnect run and meet the 401.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
            rule.waitText("登录你的账号")
            assertEquals(false, vm.state.value.authenticated)
        }
    }
}
