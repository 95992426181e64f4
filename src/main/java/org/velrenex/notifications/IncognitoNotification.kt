package org.velrenex.notifications

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import org.velrenex.R

/** The notification shown while an incognito window is open, with its tab count. */
class IncognitoNotification(
    private val activity: Activity,
    private val notificationManager: NotificationManager
) {

    fun show(number: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, activity.getString(R.string.incognito_channel), NotificationManager.IMPORTANCE_LOW
            ))
        }
        val notification = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle(activity.getString(R.string.incognito_tabs, number))
            .setOngoing(true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun hide() = notificationManager.cancel(NOTIFICATION_ID)

    companion object {
        private const val CHANNEL_ID = "incognito"
        private const val NOTIFICATION_ID = 1
    }
}
