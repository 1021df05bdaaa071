/*
 * Posts one character's care message as a notification on the "care" channel; tapping it brings
 * MainActivity forward.
 */
package ai.mimerel.app.data

import ai.mimerel.app.MainActivity
import ai.mimerel.app.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 系统通知：角色的"挂念"消息，点按回到应用 */
object Notify {
    private const val CHANNEL = "care"

    fun postCare(context: Context, name: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists keeps its importance, so calling it before every
        // post is allowed.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "角色挂念", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(context, 1,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The id is the name's hash, so a newer message under the same name replaces the earlier
        // notification.
        nm.notify(name.hashCode(), Notification.Builder(context, CHANNEL)
            .setContentTitle(name).setContentText(text)
            .setSmallIcon(R.drawable.ic_notify).setAutoCancel(true).setContentIntent(pi).build())
    }
}
