/*
 * The launcher activity. Opened from a push notification, it shows the chat that PushReceiver's
 * extras name, in onCreate or, when it is already on top, in onNewIntent; from the launcher it shows
 * no chat. While it is started, AppVisibility keeps push notifications off.
 */
package com.quavonex.vibe

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // From API 33 PushReceiver's notifications show only once the user allows them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        showChat(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showChat(intent)
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.isForeground = true
    }

    override fun onStop() {
        super.onStop()
        AppVisibility.isForeground = false
    }

    private fun showChat(intent: Intent) {
        val channelId = intent.getStringExtra(PushReceiver.EXTRA_CHANNEL_ID) ?: return
        val channelType = intent.getIntExtra(PushReceiver.EXTRA_CHANNEL_TYPE, 0)
        val messageSeg = intent.getIntExtra(PushReceiver.EXTRA_MESSAGE_SEG, 0)
        findViewById<TextView>(R.id.chat)?.text = "$channelId:$channelType:$messageSeg"
    }
}
