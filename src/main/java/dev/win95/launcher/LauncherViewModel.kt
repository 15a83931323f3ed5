package dev.win95.launcher

/**
 * Icons are drawn at 24 px from 96 px artwork, a 4x reduction.
 */
private const val ICON_PX = 24
private const val ORIGINAL_ICON_PX = 96
private const val ROW_BOTTOM = -2

private const val SECRET_PREFS = "win95_secret"
private const val KEY_APP_ICON_STYLES = "app_icon_styles"
private const val KEY_BRIDGE_ALIAS = "bridge_alias"
private const val KEY_BRIDGE_ON = "bridge_enabled"
private const val KEY_BRIDGE_TOKEN = "bridge_token"
private const val KEY_CONFIG = "config"
private const val KEY_GRID_LAYOUTS = "grid_layouts"
private const val KEY_ICON_SCALE = "icon_scale"
private const val KEY_ICON_STYLE = "icon_style"
private const val KEY_LAST_GRID = "last_grid"
private const val KEY_NARROW_SUBMENUS = "narrow_submenus"
private const val KEY_NETWORK_ADDED = "network_icon_added"
private const val KEY_PROGRAMS_BAR = "programs_bar"
private const val KEY_PROGRAMS_BAR_ALWAYS = "programs_bar_always_show"
private const val KEY_PROGRAMS_MENU = "programs_menu_style"
private const val KEY_SEEDED = "seeded"
private const val LEGACY_DESKTOP = "desktop"
private const val LEGACY_WALLPAPER = "wallpaper"

const val PROGRAMS_BAR_DP = 68f
const val SITE_URL = "https://launcher-site.example"

/**
 * Each choice pairs a label with a size multiplier; Normal leaves icons unscaled at 1.0.
 */
val ICON_SCALES = listOf("Small" to 0.8f, "Normal" to 1.0f, "Large" to 1.25f)

/**
 * The four system ids from Model.kt, in this fixed order.
 */
private val SYSTEM_IDS = listOf(SYS_COMPUTER, SYS_DOCS, SYS_NETWORK, SYS_BIN)
