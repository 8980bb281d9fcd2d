package com.quavonex.vibe

/**
 * Whether the app is in front: MainActivity sets it in onStart and clears it in onStop, and
 * PushReceiver reads it to show no system notification meanwhile.
 */
object AppVisibility {
    @Volatile
    var isForeground = false
}
