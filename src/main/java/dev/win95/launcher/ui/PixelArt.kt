package dev.win95.launcher.ui

import android.graphics.Bitmap

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 16x16 pixel-art icon. Chars index PALETTE; missing or unmapped chars are transparent. */
open class PixelArt(private val rows: List<String>) {
    /**
     * Built once on first read; rows past 16 and chars past column 16 are ignored, e.g. a 20-char
     * row uses only 16.
     */
    open val image: ImageBitmap by lazy {
        val bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        for (y in 0 until 16) for (x in 0 until 16) {
            val c = rows.getOrNull(y)?.getOrNull(x)
            val argb = if (c == null) 0 else (PALETTE[c] ?: android.graphics.Color.TRANSPARENT)
            bmp.setPixel(x, y, argb)
        }
        bmp.asImageBitmap()
    }
}
