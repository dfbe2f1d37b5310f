/*
 * Calls ChatViewModel's order and search methods directly, without the UI. call starts a
 * callback-style method on the UI thread, pumps the main looper until it has reported, and returns
 * that single report. The order test publishes a direct order that Bob takes, has the publisher's
 * own accept come back empty and cancels the order; it then publishes an order by application and
 * picks Bob's note. With the roles swapped, Bob's orders appear in "hall", where the app user
 * takes one, starts it and applies to the other. The search test expects only the message
 * containing the term.
 */
package com.team.chat

import com.team.chat.data.MessageDto
import com.team.chat.data.OrderApplicationDto
import com.team.chat.data.OrderCategoryDto
import com.team.chat.data.OrderDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Orders and message search, as ChatViewModel's public calls. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewModelCallsTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Runs a call that reports through its callback, and returns what it reported. */
    private fun <T> call(start: ((T) -> Unit) -> Unit): T {
        // Written by the callback and polled on the test thread until it holds a report.
        val results = mutableListOf<T>()
        rule.runOnUiThread { start { results += it } }
        rule.waitUntilTrue { results.isNotEmpty() }
        // single fails if the callback reported more than once.
        return results.single()
    }

    @Test fun ordersArePublishedTakenPickedAndChanged() {
        val vm = rule.signIn()
        val bob = Peer()
        // The server must return at least one category, or first() throws.
        val categories = call<List<OrderCategoryDto>> { vm.orderCategories(it) }
        val direct = call<OrderDto?> { vm.publishOrder("Fetch parcel", "desk 3", categories.first().id, 5, "Gate", "direct", it) }!!
        assertEquals("open" to true, direct.status to direct.isPublisher)
        runBlocking { bob.api.acceptOrder(direct.id) }
        // The publisher's "published" list shows the order as taken once Bob accepts it through
        // his own API.
        assertEquals(listOf("taken"), call<List<OrderDto>> { vm.loadOrders("published", it) }.map { it.status })
        assertEquals(bob.user.id, call<OrderDto?> { vm.loadOrder(direct.id, it) }!!.takerId)
        // The publisher can't take the order: the refusal comes back as an empty order.
        assertEquals("", call<OrderDto?> { vm.acceptOrder(direct.id, it) }!!.id)
        // "cancel" as the action gives "cancelled" as the status.
        assertEquals("cancelled", call<OrderDto?> { vm.changeOrderStatus(direct.id, "cancel", it) }!!.status)

        val byApplication = call<OrderDto?> { vm.publishOrder("Tutor", "", "tutoring", 10, "", "apply", it) }!!
        runBlocking { bob.api.applyOrder(byApplication.id, "I can help") }
        val applications = call<List<OrderApplicationDto>> { vm.loadOrderApplications(byApplication.id, it) }
        assertEquals(listOf("I can help"), applications.map { it.note })
        // Picking an application makes its author the taker.
        val picked = call<OrderDto?> { vm.pickApplication(byApplication.id, applications.single().id, it) }!!
        assertEquals("taken" to bob.user.id, picked.status to picked.takerId)

        val bobsDirect = runBlocking { bob.api.createOrder("Bob's errand", "", "errand", 1, "", "direct") }
        // "hall" lists orders from other users, so Bob's order appears in it.
        assertTrue(call<List<OrderDto>> { vm.loadOrders("hall", it) }.any { it.id == bobsDirect.id })
        assertTrue(call<OrderDto?> { vm.acceptOrder(bobsDirect.id, it) }!!.isTaker)
        // After accepting, the app user is the taker, and "start" leads to an order that
        // canFinish.
        assertTrue(call<OrderDto?> { vm.changeOrderStatus(bobsDirect.id, "start", it) }!!.canFinish)
        val bobsApply = runBlocking { bob.api.createOrder("Bob's lesson", "", "tutoring", 1, "", "apply") }
        assertEquals("me too", call<OrderDto?> { vm.applyOrder(bobsApply.id, "me too", it) }!!.myApplicationNote)
    }

    @Test fun searchFindsMessagesTheUserMaySee() {
        val vm = rule.signIn()
        val bob = Peer()
        rule.befriend(vm, bob)
        // Both messages are stored before the search, because say returns only after the API call
        // completes.
        bob.say(vm.getMyId(), "a needle in the haystack")
        bob.say(vm.getMyId(), "just hay")
        val found = call<List<MessageDto>> { vm.searchMessages("needle", it) }
        // Only the first message holds "needle"; the second must not match.
        assertEquals(listOf("a needle in the haystack"), found.map { it.content })
    }
}
