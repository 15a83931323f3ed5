/*
 * Shows a logon screen above the keyguard and finishes once the device is no longer locked.
 * onCreate makes the window visible while locked, blocks Back, uses the cached lock wallpaper as
 * the window background when one exists, and composes LogonScreen with that flag and unlock as its
 * callback. onResume and unlock both check KeyguardManager, so the activity never stays over an
 * unlocked screen.
 */
package dev.win95.launcher.lock

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import dev.win95.launcher.ui.IconRes

/** Activity shown over the lock screen that dismisses the keyguard on unlock. */
class LockActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent below, which composes the screen that uses it.
        IconRes.resources = resources
        // setShowWhenLocked exists from API 27; older versions fall back to the deprecated window
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        // Back does nothing on the lock screen.
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {}
            }
        )
        // A null bitmap leaves the default window background, and LogonScreen is told no wallpaper
        // is present.
        val bitmap = LockWallpaper.cached(this)
        if (bitmap != null) {
            window.setBackgroundDrawable(BitmapDrawable(resources, bitmap).apply {
                gravity = Gravity.FILL
            })
        }
        setContent { LogonScreen(bitmap != null, ::unlock) }
    }

    override fun onResume() {
        super.onResume()
        // Don't sit on top of an already-unlocked screen.
        if (!getSystemService(KeyguardManager::class.java).isKeyguardLocked) finish()
    }

    /**
     * Dismisses the keyguard; the activity finishes once dismissal succeeds,
     * or right away when the keyguard is not locked.
     */
    private fun unlock() {
        val km = getSystemService(KeyguardManager::class.java)
        if (!km.isKeyguardLocked) {
            finish()
            return
        }
        // finish runs only on success, so if dismissal is cancelled or fails, the logon screen
        // stays up.
        km.requestDismissKeyguard(this, object :
            KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
                finish()
            }
        })
    }

    companion object {
        fun show(ctx: Context) {
            // NEW_TASK lets a service or receiver context start it; any start failure is silently
            // ignored.
            try {
                ctx.startActivity(
                    Intent(ctx, LockActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                )
            } catch (_: Exception) {}
        }
    }
}
