package dev.win95.launcher.lock

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.compose.ui.graphics.asAndroidBitmap
import dev.win95.launcher.ui.Art
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

/**
 * Synthesizes the Windows 95 logon-screen wallpaper: the flag and a "Windows 95" wordmark on
 * a blue sky with soft clouds. It is set as the lock-screen wallpaper and cached on disk so
 * the app can show the same background under its own UI.
 */
object LockWallpaper {

    private const val FILE = "lock_sky.png"

    /** Where the flag sits vertically, as a fraction of height. */
    const val FLAG_TOP = 0.52f

    /**
     * Volatile because apply writes it on a background thread while cached may read it from
     * another thread.
     */
    @Volatile private var cache: Bitmap? = null

    /** Draws the sky, sets it as the lock-screen wallpaper, and caches it. Blocking — call
     *  from a background thread. */
    fun apply(ctx: Context) {
        val bmp = draw(ctx)
        // FLAG_LOCK changes only the lock-screen wallpaper; the null crop hint means the whole
        // bitmap is used.
        WallpaperManager.getInstance(ctx).setBitmap(bmp, null, true, WallpaperManager.FLAG_LOCK)
        // Written only after setBitmap returns, so a failed set leaves any earlier file in place;
        // PNG ignores the quality value.
        FileOutputStream(File(ctx.filesDir, FILE)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Set last, so memory holds a bitmap only once it has been both set and saved.
        cache = bmp
    }

    /** The cached lock-screen background, from memory or from disk. */
    fun cached(ctx: Context): Bitmap? {
        cache?.let { return it }
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return null
        // A file that fails to decode gives null and leaves cache empty, so the next call reads
        // the disk again.
        return BitmapFactory.decodeFile(f.path)?.also { cache = it }
    }

    private fun draw(ctx: Context): Bitmap {
        val wm = ctx.getSystemService(WindowManager::class.java)
        val (wPx, hPx) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val r = wm.maximumWindowMetrics.bounds
            r.width() to r.height()
        } else {
            val m = DisplayMetrics(); @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(m)
            m.widthPixels to m.heightPixels
        }
        // Always portrait and at least 720x1280 whatever the rotation: a 2400x1080 landscape
        // reading gives w=1080, h=2400.
        val w = minOf(wPx, hPx).coerceAtLeast(720)
        val h = maxOf(wPx, hPx).coerceAtLeast(1280)
        // Converts dp to px, e.g. 420 dpi gives 2.625.
        val density = ctx.resources.displayMetrics.densityDpi / 160f
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Sky: a vertical blue gradient.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(),
            Paint().apply { shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                Color.rgb(46, 110, 196), Color.rgb(150, 196, 240), Shader.TileMode.CLAMP) })

        // A scatter of soft layered clouds (seeded, so it's the same sky every time).
        val rng = Random(95)
        val cloud = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; maskFilter = BlurMaskFilter(18f * density, BlurMaskFilter.Blur.NORMAL)
        }
        // Every value comes from rng in a fixed order, so changing a count or adding a draw
        // reshuffles the whole sky.
        repeat(9) {
            val cx = rng.nextFloat() * w; val cy = rng.nextFloat() * h
            val size = (60f + rng.nextFloat() * 90f) * density
            // Alpha falls in 150..239.
            cloud.alpha = 150 + rng.nextInt(90)
            repeat(7) { puff ->
                canvas.drawCircle(
                    cx + (rng.nextFloat() - 0.5f) * size * 2.4f,
                    cy + (rng.nextFloat() - 0.5f) * size * 0.7f,
                    size * (0.45f + rng.nextFloat() * 0.5f), cloud)
            }
        }

        // Flag, centred horizontally, drawn without filtering so the pixel art stays sharp.
        val flag = Art.flag.image.asAndroidBitmap()
        // For w=1080 the flag is a 367 px square at left 356; with h=2400 its top is at 1248.
        val side = (w * 0.34f).toInt()
        val left = (w - side) / 2
        val top = (h * FLAG_TOP).toInt()
        val dst = Rect(left, top, left + side, top + side)
        canvas.drawBitmap(flag, null, dst, Paint().apply { isFilterBitmap = false })

        // "Windows 95" wordmark under the flag.
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = w * 0.11f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            // The colour literal is a Long, hence toInt; its alpha byte 0xA0 is 160.
            setShadowLayer(4f * density, 3f * density, 3f * density, 0xA0000000.toInt())
        }
        // The baseline sits 1.3 text sizes below the flag, about 154 px when w=1080.
        canvas.drawText("Windows 95", w / 2f, dst.bottom + title.textSize * 1.3f, title)

        return bmp
    }
}
