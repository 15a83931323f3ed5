/*
 * Converts between color ints and "#RRGGBB" text; parsing rejects other forms and returns opaque
 * colors.
 */
package dev.win95.launcher

internal fun Int.toHex(): String = "#%06X".format(this and 0xFFFFFF)

internal fun parseHex(s: String?): Int? {
    if (s == null || s.length != 7 || s[0] != '#') return null
    return s.substring(1).toIntOrNull(16)?.takeIf { it in 0..0xFFFFFF }?.or(0xFF000000.toInt())
}
