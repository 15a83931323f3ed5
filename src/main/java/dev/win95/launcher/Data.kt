/*
 * Collects the launcher's helpers that read system state and turn it into things it can draw.
 * Icons are rasterized at an exact pixel size, storage figures come from the data partition and
 * are formatted as byte or gigabyte text, and PackageManager lookups find which packages handle
 * dialing, messaging, web links and the camera. Those lookups feed both the default package list
 * and the table that swaps chosen packages' icons for built-in pixel art. The functions keep no
 * shared state, so they can be called in any order.
 */
package dev.win95.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.win95.launcher.ui.Art
import dev.win95.launcher.ui.PixelArt
import java.text.NumberFormat

/** Render a drawable into an exact pixel bitmap, so icons stay crisp (never auto-smoothed). */
internal fun Drawable.toPixelBitmap(px: Int): ImageBitmap {
    // ARGB_8888 keeps the alpha channel, so transparent parts of an icon stay transparent.
    val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    // A drawable paints only inside its bounds, so they must be set to the full square before
    // drawing; for px = 48 the icon fills 48 by 48 pixels.
    setBounds(0, 0, px, px)
    draw(Canvas(bitmap))
    return bitmap.asImageBitmap()
}

/**
 * Intents with no default handler are dropped, and a package that handles several of them, such as
 * one app for calls and messages, appears once, in the position of the first intent it handles.
 */
internal fun defaultPackages(ctx: Context): List<String> {
    val pm: PackageManager = ctx.packageManager
    return listOf(
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:")),
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
        Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    ).mapNotNull { pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName }
        .filter { it != "android" } // resolver chooser, not a real app
        .distinct()
}

/**
 * Sizes describe the whole partition holding app data, not just this app's files.
 */
fun diskInfo(): DiskInfo {
    val s = StatFs(Environment.getDataDirectory().path)
    return DiskInfo(s.totalBytes, s.availableBytes)
}

/**
 * Digits are grouped for the default locale, so 1234567 reads as "1,234,567 bytes" in English.
 */
internal fun asBytes(bytes: Long): String =
    NumberFormat.getIntegerInstance().format(bytes) + " bytes"

/**
 * Uses binary gigabytes: 3221225472 bytes is 3 times 1024³ and prints as "3.0GB"; the decimal mark
 * follows the default locale.
 */
internal fun asGb(bytes: Long): String =
    "%.1fGB".format(bytes / (1024.0 * 1024.0 * 1024.0))

/** Packages whose icon is replaced by the built-in pixel art. */
internal fun appIconOverrides(ctx: Context): Map<String, PixelArt> {
    // Later tie calls overwrite earlier keys, so a package listed under two arts keeps the last
    // one.
    val pm = ctx.packageManager
    val map = HashMap<String, PixelArt>()
    fun tie(art: PixelArt, pkgs: List<String>) { for (p in pkgs) map[p] = art }
    fun resolved(intent: Intent) = listOfNotNull(
        pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName)
        .filter { it != "android" }
    tie(Art.appPhone, resolved(Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))) +
        listOf("com.google.android.dialer", "com.samsung.android.dialer", "com.android.dialer"))
    tie(Art.appMessages, resolved(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))) +
        listOf("com.google.android.apps.messaging", "com.samsung.android.messaging",
            "com.android.mms", "com.android.messaging"))
    tie(Art.appCamera, resolved(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) +
        listOf("com.sec.android.app.camera", "com.google.android.GoogleCamera",
            "com.android.camera2", "com.android.camera"))
    tie(Art.appGmail, listOf("com.google.android.gm"))
    tie(Art.appStore, listOf("com.android.vending"))
    tie(Art.appSoundcloud, listOf("com.soundcloud.android"))
    tie(Art.appSpotify, listOf("com.spotify.music"))
    tie(Art.appBrowser, listOf("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.beta",
        "com.android.chrome", "org.mozilla.firefox", "com.microsoft.emmx", "com.opera.browser", "com.opera.gx", "com.duckduckgo.mobile.android"))
    tie(Art.appCalculator, listOf("com.sec.android.app.popupcalculator", "com.google.android.calculator"))
    tie(Art.appCalendar, listOf("com.samsung.android.calendar", "com.google.android.calendar"))
    tie(Art.appClock, listOf("com.sec.android.app.clockpackage", "com.google.android.deskclock"))
    tie(Art.appContacts, listOf("com.samsung.android.app.contacts", "com.google.android.contacts",
        "com.android.contacts"))
    tie(Art.appFind, listOf("com.samsung.android.fmm", "com.google.android.apps.adm"))
    tie(Art.appHealth, listOf("com.sec.android.app.shealth", "com.google.android.apps.fitness"))
    tie(Art.appMembers, listOf("com.samsung.android.voc"))
    tie(Art.appNotes, listOf("com.samsung.android.app.notes", "com.google.android.keep"))
    tie(Art.appSettings, listOf("com.android.settings"))
    tie(Art.appSmartswitch, listOf("com.sec.android.easyMover"))
    tie(Art.appSmartthings, listOf("com.samsung.android.oneconnect", "com.google.android.apps.chromecast.app"))
    tie(Art.appRecorder, listOf("com.sec.android.app.voicenote", "com.google.android.apps.recorder"))
    tie(Art.appWallet, listOf("com.samsung.android.spay", "com.google.android.apps.walletnfcrel"))
    tie(Art.folder, listOf("com.sec.android.app.myfiles", "com.google.android.apps.nbu.files",
        "com.google.android.documentsui"))
    tie(Art.appBrave, listOf("com.brave.browser", "com.brave.browser_beta", "com.brave.browser_nightly"))
    tie(Art.appGallery, listOf("com.sec.android.gallery3d", "com.google.android.apps.photos",
        "com.google.android.apps.photosgo", "com.android.gallery3d"))
    return map
}
