/*
 * Foreground service that, while running, listens for screen-off broadcasts and launches
 * LockActivity unless the audio mode indicates a call. onCreate creates a minimal-importance
 * notification channel, goes foreground with a tap-to-open notification, registers the receiver
 * and preloads the lock wallpaper on a background thread. The companion keeps the on/off flag in
 * private SharedPreferences: setOn stores it and then starts or stops the service, and startIfOn
 * starts it only when the flag is on and overlay drawing is allowed.
 */
package dev.win95.launcher.lock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import dev.win95.launcher.MainActivity
import dev.win95.launcher.R

/**
 * Foreground service behind the Windows 95 lock screen.
 *
 * While the setting is on it keeps a screen-off receiver registered and shows
 * [LockActivity] each time the screen turns off, except during calls.
 */
class LockService : Service() {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only fires while the service is
     * alive.
     */
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF && !inCall(context))
                LockActivity.show(context)
        }
    }

    /** True while the audio mode shows a call, ringing or call screening. */
    private fun inCall(ctx: Context): Boolean {
        // Without an AudioManager the device counts as not in a call, so the lock screen still
        // appears.
        val am = ctx.getSystemService(AudioManager::class.java) ?: return false
        val mode = am.mode
        // MODE_CALL_SCREENING exists only from API 30, hence the version gate on that case.
        return mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION ||
            mode == AudioManager.MODE_RINGTONE ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mode == AudioManager.MODE_CALL_SCREENING)
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Windows 95 lock screen", NotificationManager.IMPORTANCE_MIN)
                .apply {
                    description = "Shown while the Windows 95 lock screen is switched on"
                    setShowBadge(false)
                }
        )
        // Tapping the ongoing notification opens MainActivity, where the setting can be switched
        // off.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_lock_notification)
            .setContentTitle("Windows 95 lock screen is on")
            .setContentText("Switch it off in Start > Settings > Lock Screen...")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From API 34 the foreground service type must be passed; earlier versions use the untyped
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, note)
        }
        registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
        // Preload the wallpaper in the background.
        Thread { LockWallpaper.cached(this) }.start()
    }

    /**
     * START_STICKY makes the system recreate the service after killing it, which reruns onCreate
     * and re-registers the receiver.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, for
        // example when onCreate failed before registering.
        try { unregisterReceiver(screenOff) } catch (_: IllegalArgumentException) {}
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val PREFS = "lock_screen"
        private const val KEY_ON = ""
        private const val CHANNEL = "lock"

        fun isOn(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, false)

        fun setOn(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ON, on).apply()
            // Turning on goes through startIfOn, so the overlay-permission check still applies;
            // turning off stops the service, whose onDestroy removes the receiver.
            if (on) startIfOn(ctx) else ctx.stopService(Intent(ctx, LockService::class.java))
        }

        /** Starts the service if the setting is on and drawing over other apps is allowed. */
        fun startIfOn(ctx: Context) {
            // Any exception from startForegroundService is swallowed, so the stored flag can be on
            // while the service is not running.
            if (!isOn(ctx) || !Settings.canDrawOverlays(ctx)) return
            try {
                ctx.startForegroundService(Intent(ctx, LockService::class.java))
            } catch (_: Exception) {}
        }
    }
}
