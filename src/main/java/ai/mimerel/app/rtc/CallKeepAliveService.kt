/*
 * Keeps the process in the foreground during a call by running a service with an ongoing
 * notification, typed as microphone use on API 29 and later. Callers use the companion start() and
 * stop(). onStartCommand calls goForeground, which retries failures through a main-thread Handler.
 * onDestroy clears the Handler's pending posts. Tapping the notification reopens MainActivity with
 * the open_call extra.
 */
package ai.mimerel.app.rtc

import ai.mimerel.app.MainActivity
import ai.mimerel.app.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** 通话保活：通话期间运行前台服务并持常驻通知，防止后台被冻结 */
class CallKeepAliveService : Service() {
    private val h = Handler(Looper.getMainLooper())
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground(0)
        // The system does not restart the service after killing it, so a new call must call
        // start() again.
        return START_NOT_STICKY
    }

    /**
     * Dropping pending posts stops queued retries from calling startForeground on a destroyed
     * service.
     */
    override fun onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy() }

    /**
     * The first call passes 0, and each failure reposts with attempt+1 one second later. That
     * allows up to nine typed tries over about eight seconds before the untyped fallback.
     */
    private fun goForeground(attempt: Int) {
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFY_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(NOTIFY_ID, buildNotification())
        } catch (e: Exception) {
            // 启动失败时每秒重试，最多 8 次；仍失败则不带类型再试一次，再失败则停止服务
            if (attempt < 8) h.postDelayed({ goForeground(attempt + 1) }, 1000)
            else try { startForeground(NOTIFY_ID, buildNotification()) } catch (_: Exception) { try { stopSelf() } catch (_: Exception) {} }
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Recreating a channel with an existing id does not add a duplicate, so rebuilding on
        // every attempt is harmless. LOW importance posts without sound.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "实时通话", NotificationManager.IMPORTANCE_LOW))
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("open_call", true)   // 点按通知返回通话画面
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("幻境密语 · 通话中")
            .setContentText("语音通话正在进行，点按返回通话")
            .setSmallIcon(R.drawable.ic_notify).setOngoing(true).setContentIntent(pi).build()
    }

    companion object {
        private const val CHANNEL = "call_alive"; private const val NOTIFY_ID = 9101
        /**
         * startForegroundService requires the service to call startForeground soon. Start
         * failures, such as background-start limits, are swallowed silently.
         */
        fun start(ctx: Context) { try { ctx.startForegroundService(Intent(ctx, CallKeepAliveService::class.java)) } catch (_: Exception) {} }
        fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, CallKeepAliveService::class.java)) } catch (_: Exception) {} }
    }
}
