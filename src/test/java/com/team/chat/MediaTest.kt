/*
 * Sends an image and a file in a private chat and checks what the app does with each. pick presses
 * a button, takes the activity that Robolectric recorded as started for a result, and returns
 * RESULT_OK with a file URI, standing in for the system picker. The image is a 40×30 PNG written
 * to the cache directory: the test checks its stored size, its bubble, and that Coil loads the URL
 * the view model builds. The text file then shows as a labelled bubble, and clicking it must start
 * ACTION_VIEW on a content URI whose copy in cacheDir/attachments holds the original text.
 */
package com.team.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import coil.imageLoader
import androidx.lifecycle.lifecycleScope
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Images and files, picked, uploaded, shown and opened. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Answers the picker that [button] opens with [file]. */
    private fun pick(button: String, file: File) {
        rule.click(button)
        // The button must have started an activity for result; otherwise this is null and the next
        // line throws.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // receiveResult delivers the reply to whatever the activity registered for that request
        // intent.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun sendsAnImageShownByCoilAndAFileThatOpens() {
        val bob = Peer()
        val vm = rule.signIn()
        rule.befriend(vm, bob)
        rule.click("好友")
        rule.click(bob.username)
        // Ids starting "local_" belong to the app's own pending copies, so only messages the
        // server has stored count.
        val messages = { vm.state.value.messages.values.flatten().filter { !it.id.startsWith("local_") } }

        val image = File(rule.activity.cacheDir, "photo.png")
        // The odd 40×30 size lets the check below tell width from height.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("图片", image)
        rule.waitUntilTrue { messages().any { it.type == "image" } }
        val meta = messages().first { it.type == "image" }.meta!!
        assertEquals(40 to 30, meta.width to meta.height)
        rule.onNodeWithContentDescription("图片").assertExists()
        // The cast fails unless mediaRequest builds a Coil ImageRequest for the media URL.
        val request = vm.mediaRequest(vm.mediaUrl(meta.url)) as ImageRequest
        var loaded: ImageResult? = null
        // execute suspends, so it runs in the activity's scope, and the loop below polls the
        // result it writes.
        rule.activity.lifecycleScope.launch { loaded = rule.activity.imageLoader.execute(request) }
        rule.waitUntilTrue { loaded != null }
        assertTrue(loaded is SuccessResult)

        val notes = File(rule.activity.cacheDir, "notes.txt").apply { writeText("meeting at nine") }
        pick("文件", notes)
        // The 15-byte file is labelled 1 KB.
        rule.waitText("📄 notes.txt · 1 KB")
        rule.snap("chat-media")
        rule.click("📄 notes.txt · 1 KB")
        var opened: Intent? = null
        rule.waitUntilTrue {
            // Drains the started activities until one is ACTION_VIEW; "?: opened" keeps an intent
            // found on an earlier pass, so a later pass with nothing new does not clear it.
            opened = generateSequence { shadowOf(rule.activity.application).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW } ?: opened
            opened != null
        }
        // The view intent points to the attachments path under the app's content authority, not to
        // the picked file.
        assertEquals("content://com.team.chat.updates/attachments/notes.txt", opened!!.data.toString())
        assertEquals("text/plain", opened!!.type)
        assertEquals("meeting at nine", File(rule.activity.cacheDir, "attachments/notes.txt").readText())
    }
}
