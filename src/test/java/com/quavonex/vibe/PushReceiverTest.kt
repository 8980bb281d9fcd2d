/*
 * Robolectric tests drive PushReceiver through real broadcasts and check the notifications it
 * posts, the extras its tap intents carry and what MainActivity then shows. push delivers a
 * broadcast, tap fires the newest notification and captures the activity intent it starts, and
 * both idle the main looper before any assertion. AppVisibility is process-wide, so each test
 * begins with the app treated as in the background.
 */
package com.quavonex.vibe

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val ABC_PAYLOAD = """{"channelId":"abc","channelType":1,"messageSeq":"12"}"""

@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so every read queries the shadow manager again and sees notifications posted or
     * cancelled since the last read.
     */
    private val posted get() = shadowOf(manager).allNotifications

    @Before
    fun background() {
        // Without this reset, a test that leaves MainActivity started would silence notifications
        // in the next test.
        AppVisibility.isForeground = false
    }

    private fun push(payload: String?) {
        val intent = Intent(PushReceiver.ACTION_PUSH_MESSAGE).setPackage(app.packageName)
        app.sendBroadcast(if (payload == null) intent else intent.putExtra(PushReceiver.EXTRA_PUSH_PAYLOAD, payload))
        // Broadcast delivery is queued on the main looper, so idling it lets onReceive run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fires the newest notification's content intent and returns the intent that it starts. */
    private fun tap(): Intent {
        posted.last().contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    private fun shown(activity: MainActivity) = activity.findViewById<TextView>(R.id.chat)!!.text.toString()

    @Test
    fun pushPostsOneNotificationPerChat() {
        push(ABC_PAYLOAD)
        // The second push for the same channelId leaves one notification, so posts for a chat
        // replace each other; another channelId adds one.
        push(ABC_PAYLOAD)
        val notification = posted.single()
        assertEquals("Vibe", manager.getNotificationChannel("chat_messages").name)
        assertEquals("Vibe", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("您有一条新消息", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)
        push("""{"channelId":"xyz","channelType":1,"messageSeq":"12"}""")
        assertEquals(2, posted.size)
    }

    @Test
    fun payloadRules() {
        // A numeric messageSeg wins, a non-numeric one falls back to messageSeq, and a missing
        // pair gives 0; channelType may be a number, a numeric string or a fraction.
        val segs = mapOf(
            """{"channelId":"a","channelType":1,"messageSeq":"12"}""" to 12,
            """{"channelId":"a","channelType":"2","messageSeg":5,"messageSeq":12}""" to 5,
            """{"channelId":"a","channelType":3.9,"messageSeg":"x","messageSeq":7}""" to 7,
            """{"channelId":"a","channelType":1}""" to 0
        )
        for ((payload, seg) in segs) {
            // Cancelling first lets single() see only this payload's notification.
            manager.cancelAll()
            push(payload)
            assertEquals(payload, seg, shadowOf(posted.single().contentIntent).savedIntent
                .getIntExtra(PushReceiver.EXTRA_MESSAGE_SEG, -1))
        }
        manager.cancelAll()
        val valid = """{"channelId":"a","channelType":1}"""
        // Called directly with another action, so the valid payload must still post nothing.
        PushReceiver().onReceive(app, Intent("other").putExtra(PushReceiver.EXTRA_PUSH_PAYLOAD, valid))
        // Missing or non-JSON payloads, a blank channelId, a missing channelType or channelType 0
        // are each rejected.
        listOf(null, "not json", """{"channelId":" ","channelType":1}""", """{"channelId":"a"}""",
            """{"channelId":"a","channelType":0}""").forEach { push(it) }
        assertEquals(0, posted.size)
    }

    @Test
    fun tapOpensTheChatAndReachesAStoppedMainActivity() {
        push(ABC_PAYLOAD)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap()).setup()
        assertEquals("abc:1:12", shown(controller.get()))
        controller.pause().stop()
        push("""{"channelId":"xyz","channelType":2,"messageSeg":5}""")
        val intent = tap()
        // SINGLE_TOP is what routes the tap to the stopped activity's onNewIntent.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)
        controller.newIntent(intent)
        assertEquals("xyz:2:5", shown(controller.get()))
    }

    @Test
    fun noNotificationWhileMainActivityIsInFront() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        push("""{"channelId":"abc","channelType":1}""")
        assertEquals(0, posted.size)
        controller.pause().stop()
        push("""{"channelId":"abc","channelType":1}""")
        assertEquals(1, posted.size)
    }
}
