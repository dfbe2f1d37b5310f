package com.team.chat

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import chatserver.ChatServer
import com.team.chat.data.ApiClient
import com.team.chat.data.UserDto
import com.team.chat.data.privateConvId
import com.team.chat.net.ChatSocket
import com.team.chat.ui.ChatViewModel
import com.team.chat.update.ClientUpdater
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val PASSWORD = "secret1"

/** The stub chat server, on the port of BuildConfig.DEFAULT_SERVER_URL, once for all tests. */
val server: ChatServer by lazy {
    ChatServer(mapOf("staffadmin" to "admin")).start(URI(BuildConfig.DEFAULT_SERVER_URL).port)
}

fun unique(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(10)

/**
 * Starts each test as a new process would: lifecycle keeps the first Application in a static
 * factory, whose SharedPreferences would carry one test's session into the next, and the update
 * prompt's object would keep a dialog open.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        ClientUpdater.visible = false
        ClientUpdater.busy = false
    }
}

/** Another user of the chat, through the app's own ApiClient and ChatSocket. */
class Peer(val username: String = unique("peer")) {
    @Volatile var token: String? = null
    val api = ApiClient(BuildConfig.DEFAULT_SERVER_URL, { token })
    val user: UserDto = runBlocking { server; api.register(username, username, PASSWORD) }.also { token = it.token }.user
    val events = LinkedBlockingQueue<JsonObject>()
    private var socket: ChatSocket? = null

    fun connect(): Peer {
        val opened = CountDownLatch(1)
        socket = ChatSocket({ BuildConfig.DEFAULT_SERVER_URL }, { token }, object : ChatSocket.Listener {
            override fun onOpen() {
                socket?.send("voice:hello")
                opened.countDown()
            }
            override fun onEvent(event: JsonObject) { events.add(event) }
            override fun onClosed(reason: String) {}
        }).also { it.connect() }
        check(opened.await(15, TimeUnit.SECONDS))
        return this
    }

    fun send(type: String, build: JsonObjectBuilder.() -> Unit = {}) = socket!!.send(type, build)

    /** The next event of [type] that meets [predicate]; earlier events of other kinds are dropped. */
    fun await(type: String, predicate: (JsonObject) -> Boolean = { true }): JsonObject {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (System.nanoTime() < end) {
            val event = events.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (event["type"]?.jsonPrimitive?.content == type && predicate(event)) return event
        }
        fail("no $type event")
        error("unreachable")
    }

    fun say(toUserId: String, text: String) = runBlocking {
        api.sendMessage("private", privateConvId(user.id, toUserId), UUID.randomUUID().toString(), text)
    }
}

fun AndroidComposeTestRule<*, MainActivity>.vm(): ChatViewModel = ViewModelProvider(activity)[ChatViewModel::class.java]

/**
 * Waits for [condition], running what the app posted to its main thread meanwhile. State written
 * off the main thread is announced here, as the frame that a device's clock would bring does.
 */
fun ComposeTestRule.waitUntilTrue(ms: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("still not so after $ms ms")
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntilTrue { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())

/** Registers a new account through the view model and waits for the main screen. */
fun AndroidComposeTestRule<*, MainActivity>.signIn(username: String = unique("me")): ChatViewModel {
    server
    val vm = vm()
    runOnUiThread { vm.register(username, username, PASSWORD) {} }
    waitUntilTrue { vm.state.value.authenticated && vm.state.value.connected }
    return vm
}

/** Logs in an account that already exists, such as one set up on the server by the test. */
fun AndroidComposeTestRule<*, MainActivity>.logIn(username: String): ChatViewModel {
    val vm = vm()
    runOnUiThread { vm.login(username, PASSWORD) {} }
    waitUntilTrue { vm.state.value.authenticated && vm.state.value.connected }
    return vm
}

/** Makes the signed-in user and [peer] friends; the app learns of it over its socket. */
fun AndroidComposeTestRule<*, MainActivity>.befriend(vm: ChatViewModel, peer: Peer) {
    runOnUiThread { vm.addFriend(peer.user.id) }
    waitUntilTrue { vm.state.value.outgoingRequests.any { it.user.id == peer.user.id } }
    runBlocking { peer.api.addFriend(vm.getMyId()) }
    waitUntilTrue { vm.state.value.friends.any { it.id == peer.user.id } }
}

fun AndroidComposeTestRule<*, MainActivity>.snap(name: String) {
    waitForIdle()
    saveScreen(activity, File("target/screens/$name.png"))
}
