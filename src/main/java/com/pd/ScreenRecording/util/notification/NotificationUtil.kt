/*
 * Builds and posts one ongoing notification under a fixed ID, and keeps the manager, the channel
 * (on Android O and later) and the built notification in object-level fields so that later calls
 * reuse them. getNotification returns null until createNotification has run. deleteNotification
 * goes through the cached manager, so it does nothing if createNotification was never called.
 */
package com.pd.ScreenRecording.util.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pd.ScreenRecording.R

object NotificationUtil {
    /**
     * Never changed here, so each post replaces the same notification entry.
     */
    private var mNotificationID: Int = 1
    private var mNotificationManager: NotificationManager? = null
    private var mNotification: Notification? = null
    private var rv: RemoteViews? = null
    private var mNotificationChannel: NotificationChannel? = null

    fun getNotification(): Notification? {
        return mNotification
    }

    fun getNotificationID(): Int? {
        return mNotificationID
    }

    fun createNotification(context: Context) {
        // Fetched once and cached; later calls do not use the context for this.
        if (mNotificationManager == null) {
            mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        // Channels exist only from API 26. The older branch below passes the channel ID string to
        // the builder but registers no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationChannel == null) {
                mNotificationChannel = NotificationChannel("RecordingService", "录制服务", NotificationManager.IMPORTANCE_HIGH)
            }
            mNotificationChannel?.enableLights(false)
            mNotificationChannel?.setSound(null, null)
            mNotificationManager?.createNotificationChannel(mNotificationChannel!!)
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context.applicationContext, mNotificationChannel!!.id)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
            builder.setTicker("")
                .setVisibility(Notification.VISIBILITY_SECRET)
            mNotification = builder.build()
            if (mNotification != null) {
                // Assignment replaces all flags the builder set with FLAG_NO_CLEAR alone, so a
                // "clear all" action leaves the notification in place.
                mNotification!!.flags = Notification.FLAG_NO_CLEAR
            }
            if (mNotificationManager != null) {
                mNotificationManager?.notify(mNotificationID, mNotification)
            }
        } else {
            val builder = NotificationCompat.Builder(context.applicationContext, "RecordingService")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
            builder.setTicker("").setContent(rv)
                .setDefaults(0)  //去掉通知栏的叮叮当提示音
            mNotification = builder.build()
            if (mNotificationManager != null) {
                mNotificationManager?.notify(mNotificationID, mNotification)
            }
        }
    }

    fun deleteNotification() {
        if (mNotificationManager != null) {
            // cancelAll removes every notification this app has posted, not only mNotificationID.
            mNotificationManager?.cancelAll()
        }
    }
}
