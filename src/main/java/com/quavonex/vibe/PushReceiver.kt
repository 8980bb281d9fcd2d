/*
 * Turns a push broadcast into a system notification that opens MainActivity on the chat named in
 * the payload when tapped. onReceive filters the broadcast, parseNavigation reads the JSON payload
 * into a PushNavigation, and showNotification creates the channel, a PendingIntent and the
 * notification. The channelId, channelType and messageSeg key is hashed once and used as both the
 * PendingIntent request code and the notification id, so a repeated push replaces its earlier
 * notification rather than stacking.
 */
package com.quavonex.vibe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.json.JSONObject

class PushReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_PUSH_MESSAGE = "com.quavonex.vibe.action.PUSH_MESSAGE"
        const val EXTRA_PUSH_PAYLOAD = "pushPayload"
        const val EXTRA_CHANNEL_ID = "channelId"
        const val EXTRA_CHANNEL_TYPE = "channelType"
        const val EXTRA_MESSAGE_SEG = "messageSeg"

        /**
         * Fallback payload key, read only when "messageSeg" is absent or not numeric.
         */
        private const val EXTRA_MESSAGE_SEQ = "messageSeq"
        private const val NOTIFICATION_CHANNEL_ID = "chat_messages"
        private const val NOTIFICATION_CONTENT = "您有一条新消息"
        private const val TAG = "PushReceiver"
    }

    private data class PushNavigation(
        val channelId: String,
        val channelType: Int,
        val messageSeg: Int
    )

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PUSH_MESSAGE) return
        // 应用在前台时不显示系统通知
        if (AppVisibility.isForeground) return

        /**
         * A missing payload or unusable navigation drops the broadcast, so nothing is shown.
         */
        val payload = intent.getStringExtra(EXTRA_PUSH_PAYLOAD) ?: return
        val navigation = parseNavigation(payload) ?: return

        showNotification(context, navigation)
    }

    private fun parseNavigation(rawPayload: String): PushNavigation? {
        return try {
            val json = JSONObject(rawPayload)
            val channelId = json.optString("channelId").trim()
            val channelType = json.optIntValue("channelType")
            // For example, {"messageSeq":"12"} gives 12, {"messageSeg":5,"messageSeq":12} gives 5,
            // and neither key gives 0.
            val messageSeg = json.optIntValue("messageSeg", default = json.optIntValue(EXTRA_MESSAGE_SEQ))
            // A blank channelId, or a channelType that is missing or 0 or below, yields no
            // notification.
            if (channelId.isEmpty() || channelType <= 0) {
                null
            } else {
                PushNavigation(channelId, channelType, messageSeg)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Invalid push payload: $rawPayload", error)
            null
        }
    }

    private fun showNotification(context: Context, navigation: PushNavigation) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager // 获取系统通知服务

        // Channels exist only from API 26, and the builder below must use this same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        // For example, "abc:1:5".hashCode() becomes both the request code and the notification id.
        val requestCode = "${navigation.channelId}:${navigation.channelType}:${navigation.messageSeg}".hashCode()

        val intent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, SINGLE_TOP hands it these extras through
            // onNewIntent, and CLEAR_TOP removes any activities above it.
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CHANNEL_ID, navigation.channelId)
            putExtra(EXTRA_CHANNEL_TYPE, navigation.channelType)
            putExtra(EXTRA_MESSAGE_SEG, navigation.messageSeg)
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent. FLAG_IMMUTABLE
        // stops the receiver of the intent from changing them.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }

        builder
            .setSmallIcon(R.drawable.push_small)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(NOTIFICATION_CONTENT)
            .setStyle(Notification.BigTextStyle().bigText(NOTIFICATION_CONTENT))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(requestCode, builder.build())
    }

    /**
     * Accepts numbers or numeric strings, so 3, "3" and 3.9 all give 3. Null, "abc" or any other
     * type returns default.
     */
    private fun JSONObject.optIntValue(key: String, default: Int = 0): Int {
        return when (val value = opt(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: default
            else -> default
        }
    }
}
