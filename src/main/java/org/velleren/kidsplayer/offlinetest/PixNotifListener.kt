package org.velleren.kidsplayer.offlinetest

import android.service.notification.NotificationListenerService

/**
 * Notification listener; its component is what gives access to the active media
 * sessions.
 */
class PixNotifListener : NotificationListenerService()
