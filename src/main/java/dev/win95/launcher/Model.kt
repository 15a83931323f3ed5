package dev.win95.launcher

const val SYS_NETWORK  = "sys:network"    // Network Neighborhood
const val SYS_COMPUTER = "sys:computer"   // My Computer
const val SYS_DOCS     = "sys:docs"       // My Documents
const val SYS_BIN      = "sys:bin"        // Recycle Bin

/**
 * Long, because full-alpha ARGB values exceed Int.MAX_VALUE: 0xFF008080 is 4278222976.
 */
val WALLPAPERS = listOf(            // desktop colours, 0xAARRGGBB
    "Teal" to 0xFF008080L, "Navy" to 0xFF000080L, "Black" to 0xFF000000L,
    "Dark Green" to 0xFF008000L, "Purple" to 0xFF800080L, "Maroon" to 0xFF800000L,
    "Olive" to 0xFF808000L, "Gray" to 0xFF808080L,
)
