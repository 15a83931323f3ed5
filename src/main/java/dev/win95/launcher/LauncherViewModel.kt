package dev.win95.launcher

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.win95.launcher.bridge.Bridge
import dev.win95.launcher.bridge.BridgeGuard
import dev.win95.launcher.bridge.BridgeHost
import dev.win95.launcher.bridge.BridgeItem
import dev.win95.launcher.bridge.FileTransfer
import dev.win95.launcher.bridge.MdnsResponder
import dev.win95.launcher.bridge.MiniWebSocketServer
import dev.win95.launcher.lock.LockService
import dev.win95.launcher.lock.LockWallpaper
import dev.win95.launcher.ui.Art
import dev.win95.launcher.ui.IconRes
import dev.win95.launcher.ui.PixelArt
import dev.win95.launcher.ui.TASKBAR_DP
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * App icons are drawn at 24 px; a 96 px copy serves the original icon style.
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

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    val ctx: Context = app.applicationContext
    private val launcherApps = ctx.getSystemService(LauncherApps::class.java)
    private val prefs = ctx.getSharedPreferences("win95", Context.MODE_PRIVATE)
    // Secrets are kept in their own preferences file.
    private val secrets = ctx.getSharedPreferences(SECRET_PREFS, Context.MODE_PRIVATE)

    // Sub-controllers (File Explorer, Recycle Bin, Windows Update).
    val files = FilesController(this, ctx)
    val update = WindowsUpdate(this, ctx)

    // ---- Data ----
    var apps by mutableStateOf<List<AppEntry>>(emptyList())
        internal set
    val desktop = mutableStateListOf<DesktopSlot>()
    var theme by mutableStateOf(Theme())
        private set
    /** id -> custom label. */
    var labels by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /** id -> base64 custom icon. */
    private var iconB64: Map<String, String> = emptyMap()
    private var iconBitmaps by mutableStateOf<Map<String, ImageBitmap>>(emptyMap())
    private val iconCache = HashMap<String, ImageBitmap>()

    val wallpaper: Color get() = Color(theme.wallpaper)

    fun setWallpaper(color: Color) = updateTheme { it.copy(wallpaper = color.toArgb()) }

    // ---- Screen ----
    var screen by mutableStateOf(ScreenMode.Desktop)
        private set

    // ---- Windows ----
    val windows = mutableStateListOf<Win>()
    var startOpen by mutableStateOf(false)
        private set
    var startSub by mutableStateOf<String?>(null)
    var contextMenu by mutableStateOf<ContextMenu?>(null)
        private set
    var selectedId by mutableStateOf<String?>(null)
    private var nextWinId = 1

    /**
     * The list is in stacking order with the last window on top. Minimized windows are skipped, so
     * focus is the topmost visible window, or null.
     */
    val focusedId: Int? get() = windows.lastOrNull { !it.minimized }?.id

    // ---- PC connection bridge ----
    /** Desktop grid size in cells, as last reported by the activity. */
    private var gridCols = 4
    private var gridRows = 7
    var bridgeEnabled by mutableStateOf(false)
        private set
    var bridgeClients by mutableStateOf(0)
        private set
    var bridgeAddress by mutableStateOf("")
        private set
    var bridgeAlias by mutableStateOf<String?>(null)
        private set
    var bridgeError by mutableStateOf<String?>(null)
        private set
    /** Switches the bridge off and shows the reason when the guard trips. */
    private val bridgeGuard = BridgeGuard(ctx) { reason ->
        toggleBridge(false)
        bridgeError = reason
    }
    private var mdns: MdnsResponder? = null
    private var bridge: Bridge? = null

    // ---- Appearance ----
    var iconScale by mutableStateOf(1f)
        private set
    var programsMenuStyle by mutableStateOf(ProgramsMenuStyle.Wide)
        private set
    var programsBar by mutableStateOf(ProgramsBar.Off)
        private set
    var programsBarSwipe by mutableStateOf(true)
        private set
    var programsBarShown by mutableStateOf(false)
    var iconStyle by mutableStateOf(IconStyle.Win95)
        private set
    /** id -> icon style overriding [iconStyle] for that app. */
    val appIconStyles = mutableStateMapOf<String, IconStyle>()

    var aliasName by mutableStateOf("")
        private set
    var bridgeToken by mutableStateOf("")
        private set
    /**
     * Volatile because the bridge reads it across threads through the lambda given in startBridge.
     * Reading it live means a regenerated token applies without restarting the bridge.
     */
    @Volatile private var tokenRaw = ""

    /** True once the activity has reported the real grid (gates pre-layout seeding). */
    private var layoutKnown = false

    /** Last rendered layout (dp), handed to the bridge by [BridgeHost.layout]. */
    private var layoutJson: JSONObject? = null

    private val packageCallback = object : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: UserHandle) = refreshApps()
        override fun onPackageRemoved(packageName: String, user: UserHandle) = refreshApps()
        override fun onPackageChanged(packageName: String, user: UserHandle) = refreshApps()
        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refreshApps()
        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refreshApps()
    }

    private val bridgeHost = object : BridgeHost {
        override fun welcome(): JSONObject = JSONObject()
            .put("type", "welcome")
            .put("protocol", 1)
            .put("app", "win95-launcher")
            .put("version", "0.1")
            .put("device", JSONObject().put("name", Build.MODEL).put("sdk", Build.VERSION.SDK_INT))
        override fun layout(): JSONObject? = layoutJson
        override fun items(): List<BridgeItem> = bridgeItems()
        override fun config(): LauncherConfig = currentConfig()
        override fun applyRemote(config: LauncherConfig) = applyRemoteConfig(config)
        override fun launch(id: String) = openShortcut(id)
        override fun onClientCount(count: Int) {
            bridgeClients = count
            bridgeGuard.clientsChanged(count)
        }
    }

    init {
        IconRes.resources = ctx.resources
        loadConfig()
        if (!prefs.getBoolean(KEY_SEEDED, false)) {
            // addShortcut skips ids already on the desktop, so repeating this on starts before
            // "seeded" is written adds nothing twice.
            SYSTEM_IDS.forEach { addShortcut(it) } // seed system icons on first run
        } else if (!prefs.getBoolean(KEY_NETWORK_ADDED, false)) {
            // Added under My Documents when that is on the grid, else in the
            // first free cell.
            if (desktop.none { it.id == SYS_NETWORK }) {
                val anchor = desktop.firstOrNull { it.id == SYS_DOCS && it.col >= 0 }
                val pos = if (anchor != null)
                    // The search for a free cell starts one row below My Documents.
                    nearestFree(anchor.col, anchor.row + 1, takenCells())
                else firstFree(takenCells())
                desktop.add(DesktopSlot(SYS_NETWORK, pos?.first ?: -1, pos?.second ?: -1))
                persist()
            }
        }
        // This flag is set on every start, so the network-icon step above runs at most once and
        // never after a fresh seed.
        prefs.edit().putBoolean(KEY_NETWORK_ADDED, true).apply()
        // The token moves from the main preferences into the secrets file.
        prefs.getString(KEY_BRIDGE_TOKEN, null)?.let {
            if (secrets.getString(KEY_BRIDGE_TOKEN, null) == null) {
                secrets.edit().putString(KEY_BRIDGE_TOKEN, it).commit()
            }
            prefs.edit().remove(KEY_BRIDGE_TOKEN).apply()
        }
        // A token is generated only when none is stored. Later starts reuse it, so paired browsers
        // stay paired until regenerateToken.
        tokenRaw = secrets.getString(KEY_BRIDGE_TOKEN, null)
            ?: Bridge.newToken().also { secrets.edit().putString(KEY_BRIDGE_TOKEN, it).apply() }
        bridgeToken = tokenRaw
        aliasName = prefs.getString(KEY_BRIDGE_ALIAS, null) ?: ""
        iconScale = prefs.getFloat(KEY_ICON_SCALE, 1f)
        // The pref stores "always show", the inverse of swipe.
        programsBarSwipe = !prefs.getBoolean(KEY_PROGRAMS_BAR_ALWAYS, false)
        programsBar = ProgramsBar.entries.firstOrNull { it.name == prefs.getString(KEY_PROGRAMS_BAR, null) } ?: ProgramsBar.Off
        // The three-way choice migrates the old narrow-submenus toggle.
        programsMenuStyle = ProgramsMenuStyle.entries.firstOrNull { it.name == prefs.getString(KEY_PROGRAMS_MENU, null) }
            ?: if (prefs.getBoolean(KEY_NARROW_SUBMENUS, false)) ProgramsMenuStyle.Narrow else ProgramsMenuStyle.Wide
        iconStyle = IconStyle.entries.firstOrNull { it.name == prefs.getString(KEY_ICON_STYLE, null) } ?: IconStyle.Win95
        try {
            val o = JSONObject(prefs.getString(KEY_APP_ICON_STYLES, null) ?: "{}")
            // Entries naming no current IconStyle are ignored, and unreadable JSON leaves no
            // overrides.
            o.keys().forEach { id -> IconStyle.entries.firstOrNull { it.name == o.optString(id) }?.let { appIconStyles[id] = it } }
        } catch (_: Exception) {}
        refreshApps()
        launcherApps.registerCallback(packageCallback)
        // After a crash, safe mode keeps the bridge off even when it was enabled.
        if (prefs.getBoolean(KEY_BRIDGE_ON, false) && !CrashLog.safeMode) startBridge()
        // Did we crash last time? Say so, once, and name what was left off.
        CrashLog.take(ctx)?.let { trace ->
            message(
                "Win95 Launcher",
                "Win95 Launcher closed unexpectedly last time." +
                    (if (CrashLog.safeMode) " The PC connection and lock screen were left off; switch them back on in Start > Settings." else "") +
                    "\n\n" + trace.lineSequence().take(4).joinToString("\n"),
                MsgIcon.Error,
            )
        }
    }

    var lockScreenOn by mutableStateOf(false)
        private set
    var lockWallpaperStatus by mutableStateOf<String?>(null)
        private set

    // ---- Appearance settings ----

    val programsBarDocked: Boolean get() = programsBar != ProgramsBar.Off && !programsBarSwipe

    fun changeProgramsBar(side: ProgramsBar) {
        programsBar = side
        programsBarShown = false
        prefs.edit().putString(KEY_PROGRAMS_BAR, side.name).apply()
    }

    fun toggleProgramsBarAlwaysShow(on: Boolean) {
        programsBarSwipe = !on
        programsBarShown = false
        prefs.edit().putBoolean(KEY_PROGRAMS_BAR_ALWAYS, on).apply()
    }

    fun changeIconScale(scale: Float) {
        iconScale = scale
        prefs.edit().putFloat(KEY_ICON_SCALE, scale).apply()
    }

    fun styleOf(app: AppEntry): IconStyle = appIconStyles[app.id] ?: iconStyle

    fun appVisual(app: AppEntry): Visual = when (styleOf(app)) {
        // The Win95 style falls back to the pixel icon when an app has no Win95 art, which is
        // always the case for work apps.
        IconStyle.Win95 -> app.win95Art?.let { Visual.Art(it) } ?: Visual.Img(app.pixelIcon)
        IconStyle.Pixel -> Visual.Img(app.pixelIcon)
        IconStyle.Original -> Visual.Img(app.originalIcon, true)
    }

    private fun appImage(app: AppEntry): ImageBitmap = when (val v = appVisual(app)) {
        is Visual.Art -> v.art.image
        is Visual.Img -> v.image
    }

    fun changeIconStyle(style: IconStyle) {
        iconStyle = style
        prefs.edit().putString(KEY_ICON_STYLE, style.name).apply()
        bridge?.broadcastItems(bridgeItems())
    }

    /** A null style drops the app's override. */
    fun changeAppIconStyle(app: AppEntry, style: IconStyle?) {
        // The whole override map is rewritten as JSON each time.
        if (style == null) appIconStyles.remove(app.id) else appIconStyles[app.id] = style
        val o = JSONObject()
        for ((id, s) in appIconStyles) o.put(id, s.name)
        prefs.edit().putString(KEY_APP_ICON_STYLES, o.toString()).apply()
        bridge?.broadcastItems(bridgeItems())
    }

    fun changeProgramsMenuStyle(style: ProgramsMenuStyle) {
        programsMenuStyle = style
        // The legacy narrow_submenus key is removed once a style is saved, so the fallback in init
        // stops applying.
        prefs.edit().putString(KEY_PROGRAMS_MENU, style.name).remove(KEY_NARROW_SUBMENUS).apply()
    }

    override fun onCleared() {
        launcherApps.unregisterCallback(packageCallback)
        bridgeGuard.stop()
        bridge?.stop()
        bridge = null
        mdns?.stop()
        mdns = null
    }

    /**
     * toList() snapshots the state list, so later desktop edits do not change this config.
     */
    fun currentConfig() = LauncherConfig(theme, desktop.toList(), labels, iconB64)

    private fun loadConfig() {
        val s = prefs.getString(KEY_CONFIG, null)
        // A stored config that parses to null also falls back to the legacy keys.
        val cfg = s?.let { LauncherConfig.parse(it) } ?: migrateLegacy()
        theme = cfg.theme
        labels = cfg.labels
        setIcons(cfg.icons)
        desktop.clear()
        desktop.addAll(cfg.desktop)
    }

    /** One-time import of the older loose keys. */
    private fun migrateLegacy(): LauncherConfig {
        val wallpaper = prefs.getInt(LEGACY_WALLPAPER, Theme().wallpaper)
        val slots = buildList {
            prefs.getString(LEGACY_DESKTOP, null)?.lineSequence()?.forEach { line ->
                val p = line.split('\t')
                val c = p.getOrNull(1)?.toIntOrNull()
                val r = p.getOrNull(2)?.toIntOrNull()
                // A line needs exactly id, col and row separated by tabs, with integer
                // coordinates; any other line is skipped.
                if (p.size == 3 && c != null && r != null) add(DesktopSlot(p[0], c, r))
            }
        }
        return LauncherConfig(Theme(wallpaper), slots)
    }

    private fun persist() {
        val cfg = currentConfig()
        prefs.edit().putString(KEY_CONFIG, cfg.toJson().toString()).apply()
        // Every local change is pushed to connected clients as well as saved.
        bridge?.broadcastConfig(cfg)
    }

    /**
     * Adopt a config received over the bridge. Applies locally AND writes our
     * own prefs, so restarting either side does not undo the pull; then pushes
     * the result back out so every connected client converges on one layout.
     */
    private fun applyRemoteConfig(cfg: LauncherConfig) {
        theme = cfg.theme
        labels = cfg.labels
        setIcons(cfg.icons)
        val known = knownIds()
        desktop.clear()
        // Drop shortcuts for apps this tablet doesn't have rather than
        // persisting dead icons.
        desktop.addAll(cfg.desktop.filter { known == null || it.id in known })
        // Cell coordinates are only meaningful for OUR grid; fitToGrid keeps the
        // ones that fit and gives the rest a free cell.
        fitToGrid(gridCols, gridRows)
        persist()
    }

    /** Valid shortcut ids on this tablet, or null when apps haven't loaded yet. */
    private fun knownIds(): Set<String>? {
        // Null rather than SYSTEM_IDS alone: before apps load, a remote config keeps all its
        // shortcuts instead of losing every app icon.
        if (apps.isEmpty()) return null
        val ids = HashSet<String>(SYSTEM_IDS)
        apps.forEach { ids.add(it.id) }
        return ids
    }

    fun updateTheme(change: (Theme) -> Theme) {
        theme = change(theme)
        persist()
    }

    /** Decode every stored icon once, so drawing is free. */
    private fun setIcons(map: Map<String, String>) {
        iconB64 = map
        val out = HashMap<String, ImageBitmap>()
        map.forEach { (id, s) ->
            decodeIcon(s)?.let { out[id] = it }
        }
        iconBitmaps = out
        // Cache entries survive only for strings still in the map, so icons that were removed are
        // released.
        iconCache.keys.retainAll(map.values.toSet())
    }

    private fun decodeIcon(s: String): ImageBitmap? {
        // The cache is keyed by the base64 text itself, so one image stored under several ids
        // decodes only once.
        iconCache[s]?.let { return it }
        return try {
            val bytes = Base64.decode(s, Base64.DEFAULT)
            // A bounds-only pass reads the image size without allocating pixels, so an oversized
            // image is rejected before it costs memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Reject images with no size or bigger than 1024 px a side.
            if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) return null
            // decodeByteArray returns null for bytes that are not an image.
            val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // Stored as a 24x24 bitmap.
            Bitmap.createScaledBitmap(full, ICON_PX, ICON_PX, true).asImageBitmap().also { iconCache[s] = it }
        } catch (_: IllegalArgumentException) {
            null // corrupt data; no icon is fine, a crash is not
        }
    }

    // ---- App list ----

    fun refreshApps() {
        viewModelScope.launch {
            // Listing apps and rasterising every icon runs off the main thread. The assignments
            // after it run back on viewModelScope's main dispatcher.
            apps = withContext(Dispatchers.Default) { loadApps() }
            onAppsLoaded()
            bridge?.broadcastItems(bridgeItems())
        }
    }

    internal fun loadApps(): List<AppEntry> {
        val pm = ctx.packageManager
        val fallbackIcon: Drawable = pm.defaultActivityIcon
        val overrides = appIconOverrides(ctx)
        val me = Process.myUserHandle()
        val profiles = try {
            launcherApps.profiles
        } catch (_: SecurityException) {
            listOf(me) // no profile access: only our own profile
        }
        val userManager = ctx.getSystemService(UserManager::class.java)
        val list = buildList {
            for (profile in profiles) {
                val work = profile != me
                val activities = try {
                    launcherApps.getActivityList(null, profile)
                } catch (_: Exception) {
                    // An unreachable profile lists nothing rather than failing.
                    emptyList<LauncherActivityInfo>()
                }
                for (lai in activities) {
                    val pkg = lai.componentName.packageName
                    // The launcher itself is left out of its own profile's list.
                    if (!work && pkg == ctx.packageName) continue
                    val base = lai.getIcon(0) ?: fallbackIcon
                    val drawn = if (work) pm.getUserBadgedIcon(base, profile) else base
                    val rawLabel = lai.label?.toString() ?: lai.componentName.shortClassName
                    val flat = lai.componentName.flattenToString()
                    val serial = if (work) userManager.getSerialNumberForUser(profile) else null
                    add(
                        AppEntry(
                            id = "app:$flat" + (if (work) "@$serial" else ""),
                            label = if (work) "$rawLabel (Work)" else rawLabel,
                            component = lai.componentName,
                            pixelIcon = drawn.toPixelBitmap(ICON_PX),
                            // Hi-res copy for the original icon style.
                            originalIcon = drawn.toPixelBitmap(ORIGINAL_ICON_PX),
                            win95Art = if (work) null else overrides[pkg],
                            user = if (work) profile else null,
                        ),
                    )
                }
            }
        }
        return list.sortedBy { it.label.lowercase() }
    }

    /** Runs after every app refresh: the first load seeds the default app
     *  shortcuts, later loads drop shortcuts for apps that are gone. */
    private fun onAppsLoaded() {
        // An empty list returns before seeding or pruning. Otherwise the desktop could be marked
        // seeded with no apps, or every app shortcut would be deleted as stale.
        if (apps.isEmpty()) return
        if (!prefs.getBoolean(KEY_SEEDED, false)) {
            // Packages that are not installed are dropped first, so i counts only found apps and
            // they take columns 0, 1, 2 and so on with no gaps.
            defaultPackages(ctx).mapNotNull { p -> apps.firstOrNull { it.pkg == p } }
                .forEachIndexed { i, app ->
                    if (desktop.none { it.id == app.id })
                        desktop.add(DesktopSlot(app.id, i, ROW_BOTTOM)) // row -2: placed on the bottom row by fitToGrid
                }
            if (layoutKnown) fitToGrid(gridCols, gridRows) // else the grid fits itself on first report
            // "seeded" is written only once apps exist, so a start where apps never loaded tries
            // seeding again.
            prefs.edit().putBoolean(KEY_SEEDED, true).apply()
        } else {
            // Shortcuts for apps that are gone (uninstalled, disabled, or
            // profile removed).
            val installed = HashSet<String>().apply { apps.forEach { add(it.id) } }
            // Only app: ids are pruned. System shortcuts are never removed here.
            val stale = desktop.filter { it.id.startsWith("app:") && it.id !in installed }
            if (stale.isNotEmpty()) {
                desktop.removeAll(stale)
                persist()
            }
        }
    }

    /** The system icon image by id. The Bin morphs between empty and full. */
    private fun baseArt(id: String): PixelArt = when (id) {
        SYS_DOCS -> Art.folder
        SYS_COMPUTER -> Art.computer
        SYS_NETWORK -> Art.network
        else -> if (files.binItems.isEmpty()) Art.bin else Art.binFull
    }

    private fun baseLabel(id: String): String? = when (id) {
        SYS_DOCS -> "My Documents"
        SYS_COMPUTER -> "My Computer"
        SYS_NETWORK -> "Network Neighborhood"
        SYS_BIN -> "Recycle Bin"
        else -> apps.find { it.id == id }?.label
    }

    /** Custom label if set, else the built-in one; null for unknown ids. */
    fun labelOf(id: String): String? = baseLabel(id)?.let { labels[id] ?: it }

    /** Custom icon if uploaded, else the built-in pixel art. */
    fun visualOf(id: String): Visual? {
        // An uploaded icon wins over every icon style.
        iconBitmaps[id]?.let { return Visual.Img(it) }
        return when (id) {
            SYS_BIN, SYS_NETWORK, SYS_COMPUTER, SYS_DOCS -> Visual.Art(baseArt(id))
            else -> apps.find { it.id == id }?.let { appVisual(it) }
        }
    }

    /** This tablet's desktop items as the shared model. */
    private fun bridgeItems(): List<BridgeItem> {
        val system = SYSTEM_IDS.map { BridgeItem(it, baseLabel(it) ?: it, baseArt(it).image.asAndroidBitmap(), "sys") }
        // Built-in app images only; custom icons are not sent.
        val installed = apps.map { BridgeItem(it.id, it.label, appImage(it).asAndroidBitmap(), "app") }
        return system + installed
    }

    private fun cellKey(col: Int, row: Int) = DesktopGrid.cellKey(col, row)

    private fun firstFree(taken: Set<Long>) = DesktopGrid.firstFree(gridCols, gridRows, taken)

    private fun nearestFree(col: Int, row: Int, taken: Set<Long>) =
        DesktopGrid.nearestFree(col, row, gridCols, gridRows, taken)

    private fun takenCells(except: String? = null): MutableSet<Long> = HashSet<Long>().apply {
        // Off-grid slots (col < 0) hold no cell. except lets an icon being moved ignore its own
        // cell.
        desktop.forEach { if (it.col >= 0 && it.id != except) add(cellKey(it.col, it.row)) }
    }

    /**
     * Keep the desktop consistent with the current grid: icons on the paste
     * row (-2) move to the bottom row, icons outside the grid or second on an
     * already used cell get the first free cell, and icons with no free cell
     * left go off-grid (-1, -1). A report from the screen also carries the
     * layout over from the previous grid size. Persists when anything moved.
     */
    fun fitToGrid(cols: Int, rows: Int, fromScreen: Boolean = false) {
        gridCols = cols
        gridRows = rows
        if (fromScreen) layoutKnown = true
        // Before the first screen report the grid is only the 4x7 default. Seeded icons still on
        // row -2 wait here so they land on the real bottom row instead of a guessed one.
        if (!layoutKnown && desktop.any { it.row == ROW_BOTTOM }) return // pre-layout: let the first real report seed
        if (fromScreen) {
            val gridKey = "${cols}x$rows"
            val lastKey = prefs.getString(KEY_LAST_GRID, null) ?: gridKey // first report: nothing to carry from
            // Carrying is skipped while paste-row icons exist, because a fresh seed has no earlier
            // layout to map. The new key is still saved below, so the next size change carries
            // from this one.
            if (lastKey != gridKey && desktop.none { it.row == ROW_BOTTOM }) carryLayout(lastKey, cols, rows)
            if (prefs.getString(KEY_LAST_GRID, null) != gridKey) prefs.edit().putString(KEY_LAST_GRID, gridKey).apply()
        }
        var changed = false
        var travelled = false
        for (i in desktop.indices) {
            val s = desktop[i]
            // With 7 rows, a slot at (2, -2) becomes (2, 6). This edits in place without setting
            // changed, so travelled alone triggers the persist at the end.
            if (s.row == ROW_BOTTOM) {
                desktop[i] = s.copy(row = rows - 1)
                travelled = true
            }
        }
        val taken = HashSet<Long>()
        // This map is keyed by id. Of two slots on the same cell, only the first in list order
        // keeps it; the other falls to the rebuild below and gets the first free cell.
        val firstSeen = HashMap<String, DesktopSlot>() // icons that keep their cell
        for (s in desktop) {
            // A slot keeps its cell only when the cell is inside 0 until cols by 0 until rows and
            // not already taken.
            if (s.col in 0 until cols && s.row in 0 until rows && taken.add(cellKey(s.col, s.row)))
                firstSeen[s.id] = s
        }
        val rebuilt = desktop.toList().map { s ->
            val cell = firstSeen[s.id]
            if (cell != null) {
                cell
            } else {
                val free = firstFree(taken)
                if (free != null) {
                    taken.add(cellKey(free.first, free.second))
                    changed = true
                    DesktopSlot(s.id, free.first, free.second)
                } else {
                    // Only a real move to off-grid counts as a change. A slot already at (-1, -1)
                    // stays as it is and causes no persist.
                    if (s.col != -1 || s.row != -1) changed = true
                    DesktopSlot(s.id, -1, -1)
                }
            }
        }
        // The list is replaced only when a slot moved, so an unchanged grid causes no list churn.
        if (changed) {
            desktop.clear()
            desktop.addAll(rebuilt)
        }
        if (changed || travelled) persist()
    }

    /** The persisted per-grid layout map (key "CxR" -> id -> [col,row]).
     *  Unreadable data yields an empty map. */
    private fun loadGridLayouts(): HashMap<String, Map<String, Pair<Int, Int>>> {
        val maps = HashMap<String, Map<String, Pair<Int, Int>>>()
        try {
            val root = JSONObject(prefs.getString(KEY_GRID_LAYOUTS, null) ?: "{}")
            for (k in root.keys()) {
                val obj = root.getJSONObject(k)
                // Each id maps to [col,row]. An error part way through keeps the grids read before
                // it.
                maps[k] = obj.keys().asSequence().associateWith { id ->
                    val arr = obj.getJSONArray(id)
                    arr.getInt(0) to arr.getInt(1)
                }
            }
        } catch (_: Exception) {
            // malformed: keep what was read so far
        }
        return maps
    }

    /** Save the icons of the grid we're leaving and carry the layout over to
     *  the grid we're arriving at, using its saved layout if there is one. */
    private fun carryLayout(prevKey: String, cols: Int, rows: Int) {
        // The previous key must parse as exactly two integers ("CxR"). Anything else leaves the
        // layout untouched and saves nothing. Once that is checked, index 1 on the next line is
        // always present.
        val prevCols = prevKey.split("x").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 }?.let { it[0] } ?: return
        val prevRows = prevKey.split("x").mapNotNull { it.toIntOrNull() }[1]
        val maps = loadGridLayouts()
        // The grid being left is recorded before carrying, so returning to that size later
        // restores these cells. Off-grid icons are not recorded.
        maps[prevKey] = desktop.filter { it.col >= 0 }.associate { it.id to (it.col to it.row) }
        // The saved layout for the arriving size is used when there is one; the first visit to a
        // size gets an empty map.
        val moved = DesktopGrid.carry(desktop.toList(), prevCols, prevRows, cols, rows, maps["${cols}x${rows}"] ?: emptyMap())
        for (i in desktop.indices) desktop[i] = moved[i]
        val obj = JSONObject()
        for ((k, coords) in maps) {
            obj.put(k, JSONObject().also { jo -> coords.forEach { (id, c) -> jo.put(id, JSONArray().put(c.first).put(c.second)) } })
        }
        prefs.edit().putString(KEY_GRID_LAYOUTS, obj.toString()).apply()
        persist()
    }

    /**
     * Report the rendered desktop geometry (dp). Dedup'd by content;
     * broadcast to the bridge when it changes.
     */
    fun reportLayout(widthDp: Float, heightDp: Float, topDp: Float, navDp: Float, padXDp: Float, cellWDp: Float, cellHDp: Float, cols: Int, rows: Int) {
        val l = JSONObject().put("type", "layout").put("desktopW", widthDp).put("desktopH", heightDp).put("top", topDp).put("nav", navDp)
            .put("padX", padXDp).put("cellW", cellWDp).put("cellH", cellHDp).put("taskbar", TASKBAR_DP)
            .put("cols", cols).put("rows", rows)
            .put("barSide", if (programsBarDocked) programsBar.name.lowercase(Locale.ROOT) else "")
            .put("barW", if (programsBarDocked) PROGRAMS_BAR_DP.toDouble() else 0.0)
        // Changes are detected by comparing the serialized JSON text. Only a changed value,
        // including the docked Programs bar side, is broadcast again.
        if (l.toString() == layoutJson?.toString()) return // unchanged; don't churn
        layoutJson = l
        bridge?.broadcastLayout(l)
    }

    // ---- Desktop icons ----

    fun addShortcut(id: String) {
        if (desktop.any { it.id == id }) return
        val pos = firstFree(takenCells())
        // With no free cell, the shortcut is added off-grid at (-1, -1).
        desktop.add(DesktopSlot(id, pos?.first ?: -1, pos?.second ?: -1))
        persist()
    }

    fun removeShortcut(id: String) {
        desktop.removeAll { it.id == id }
        persist()
    }

    /** Place a dragged icon: snap to the cell under the drop point (nearest
     *  empty cell if occupied). Dropping an app icon on the Recycle Bin
     *  deletes it. */
    fun dropIcon(id: String, col: Int, row: Int) {
        val i = desktop.indexOfFirst { it.id == id }
        if (i < 0) return
        // Deletion needs both conditions: the Bin occupies the target cell and the dragged id
        // starts with app:. A system icon dropped on the Bin moves to the nearest free cell
        // instead.
        if (desktop.firstOrNull { it.id != id && it.col == col && it.row == row }?.id == SYS_BIN && id.startsWith("app:")) {
            removeShortcut(id)
            return
        }
        // The dragged icon's own cell counts as free, so dropping it back on itself keeps it
        // there.
        val taken = takenCells(id)
        val target = if (cellKey(col, row) !in taken) col to row
        else nearestFree(col, row, taken)
        desktop[i] = DesktopSlot(id, target.first, target.second)
        persist()
    }

    /** Line Up Icons: pack column by column, top to bottom, in the current
     *  column/row order; unplaced shortcuts follow, and those that don't fit
     *  go off-grid. */
    fun lineUp() {
        // With 7 rows, the 10th shortcut (i = 9) goes to column 1, row 2. With 4 columns,
        // everything from i = 28 on goes off-grid.
        val placed = desktop.filter { it.col >= 0 }.sortedWith(compareBy({ it.col }, { it.row }))
        // Off-grid shortcuts follow the placed ones, so lining up moves them into any cells left
        // over.
        val unplaced = desktop.filter { it.col < 0 }
        val packed = (placed + unplaced).mapIndexed { i, s ->
            val c = i / gridRows
            if (c < gridCols) DesktopSlot(s.id, c, i % gridRows) else DesktopSlot(s.id, -1, -1)
        }
        desktop.clear()
        desktop.addAll(packed)
        persist()
    }

    // ---- The bridge ----

    fun toggleBridge(on: Boolean) {
        prefs.edit().putBoolean(KEY_BRIDGE_ON, on).apply()
        if (on) startBridge() else stopBridge()
    }

    private fun startBridge() {
        // Starting again while a bridge runs does nothing.
        if (bridge != null) return
        val b = Bridge(bridgeHost, ctx.assets, { tokenRaw })
        b.files = FileTransfer(
            { if (files.hasFileAccess()) files.storageRoot else null },
            { viewModelScope.launch { files.refreshListings() } },
        )
        // On failure the enabled flag is also cleared in prefs, so later starts do not retry a
        // port that would not open.
        if (b.start(Bridge.DEFAULT_PORT)) {
            bridge = b
            startAlias()
            bridgeEnabled = true
            bridgeError = null
            bridgeGuard.start()
            refreshBridgeAddress()
        } else {
            bridgeEnabled = false
            bridgeError = "Couldn't open a network port."
            prefs.edit().putBoolean(KEY_BRIDGE_ON, false).apply()
        }
    }

    private fun stopBridge() {
        bridgeGuard.stop()
        bridge?.stop()
        bridge = null
        stopAlias()
        bridgeEnabled = false
        bridgeClients = 0
        bridgeAddress = ""
    }

    /** Set the bridge alias from the input dialog. */
    fun setAlias(raw: String) {
        val cleaned = MdnsResponder.cleanName(raw)
        // When cleanName returns null, the alias is stored as empty, which keeps mDNS off.
        aliasName = cleaned ?: ""
        prefs.edit().putString(KEY_BRIDGE_ALIAS, aliasName).apply()
        if (bridge != null) startAlias()
    }

    /** Start the mDNS responder for the alias while the bridge is running. */
    private fun startAlias() {
        // The previous responder is stopped first, so renaming never leaves two running. The alias
        // and aliasHost are set only when the new one starts.
        stopAlias()
        if (aliasName.isEmpty()) return
        val fqdn = "$aliasName.local"
        val r = MdnsResponder(ctx, fqdn)
        if (r.start()) {
            mdns = r
            bridgeAlias = fqdn
            MiniWebSocketServer.aliasHost = fqdn
        }
    }

    private fun stopAlias() {
        mdns?.stop()
        mdns = null
        bridgeAlias = null
        MiniWebSocketServer.aliasHost = null
    }

    fun refreshBridgeAddress() {
        val b = bridge
        val ip = Bridge.localAddresses().firstOrNull()
        bridgeAddress = when {
            b == null -> ""
            ip == null -> "(not on Wi-Fi)"
            else -> "$ip:${b.port}"
        }
    }

    /** Invalidates every paired browser: they must re-enter the code. */
    fun regenerateToken() {
        val t = Bridge.newToken()
        tokenRaw = t
        bridgeToken = t
        secrets.edit().putString(KEY_BRIDGE_TOKEN, t).apply()
        // The new token is already stored when clients are dropped, so reconnecting needs the new
        // code.
        bridge?.kickAll()
    }

    // ---- Menus ----

    fun showContext(at: Offset, entries: List<MenuEntry>) {
        contextMenu = ContextMenu(at, entries)
    }

    fun closeContext() {
        contextMenu = null
    }

    fun closeMenus() {
        contextMenu = null
        startOpen = false
        startSub = null
    }

    fun toggleStart() {
        contextMenu = null
        if (startOpen) {
            closeMenus()
        } else {
            startOpen = true
            startSub = null
        }
    }

    fun desktopMenu(): List<MenuEntry> = listOf(
        MenuItem("Line Up Icons", action = { lineUp() }),
        MenuItem("Refresh", action = { refreshApps() }),
        MenuSeparator,
        MenuItem("Properties", bold = true, action = { openWindow(WinKind.Display) }),
    )

    fun iconMenu(id: String): List<MenuEntry> = buildList {
        add(MenuItem("Open", bold = true, action = { openShortcut(id) }))
        if (id == SYS_COMPUTER) {
            add(MenuSeparator)
            add(MenuItem("Properties", action = {
                start(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS), "My Computer")
            }))
        } else if (!id.startsWith("sys:")) {
            val app = apps.find { it.id == id }
            add(MenuSeparator)
            add(MenuItem("Delete", action = { removeShortcut(id) }))
            add(MenuItem("Uninstall...", action = { app?.let { uninstall(it) } }))
            add(MenuSeparator)
            add(MenuItem("Properties", action = { app?.let { appInfo(it) } }))
        }
    }

    fun programMenu(app: AppEntry): List<MenuEntry> = listOf(
        MenuItem("Open", bold = true, action = { launch(app) }),
        MenuSeparator,
        MenuItem("Create Shortcut", action = {
            addShortcut(app.id)
            closeMenus()
        }),
        MenuItem("Uninstall...", action = { uninstall(app) }),
        MenuSeparator,
        MenuItem("Properties", action = { appInfo(app) }),
    )

    /** Entry point for tapping a desktop shortcut. */
    fun openShortcut(id: String) {
        closeMenus()
        when (id) {
            SYS_COMPUTER -> openWindow(WinKind.MyComputer)
            SYS_DOCS -> files.openExplorer()
            SYS_NETWORK -> openWindow(WinKind.Network)
            SYS_BIN -> files.openRecycleBin()
            else -> apps.find { it.id == id }?.let { launch(it) }
        }
    }

    fun launch(app: AppEntry) {
        closeMenus()
        val user = app.user
        if (user != null) {
            try {
                // Work-profile apps start through LauncherApps with that profile's handle. A plain
                // intent from here reaches only this profile.
                launcherApps.startMainActivity(app.component, user, null, null)
            } catch (e: Exception) {
                message(app.label, "Cannot open ${app.label}.\n\nThe work profile may be turned off.", MsgIcon.Error)
            }
        } else {
            start(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(app.component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                app.label,
            )
        }
    }

    /** Opens the system Downloads app. */
    fun openDownloads() {
        closeMenus()
        start(Intent("android.intent.action.VIEW_DOWNLOADS"), "My Documents")
    }

    /** The Lock Screen toggle's state can drift from reality, e.g. when the
     *  overlay permission is taken away. Re-check on the way in. */
    fun refreshLockScreen() {
        if (CrashLog.safeMode) { // never resurrect the lock screen after a crash
            lockScreenOn = LockService.isOn(ctx)
            return
        }
        // Set by toggleLockScreen before sending the user to grant the permission. Checking it
        // here completes the switch on return.
        if (lockAwaitingPermission && Settings.canDrawOverlays(ctx)) {
            lockAwaitingPermission = false
            LockService.setOn(ctx, true) // permission arrived: switch it on
        }
        // If the overlay permission was revoked while the lock screen was on, the saved state is
        // turned off to match.
        if (LockService.isOn(ctx) && !Settings.canDrawOverlays(ctx)) {
            LockService.setOn(ctx, false) // no overlay permission: switch it off
        }
        lockScreenOn = LockService.isOn(ctx)
        LockService.startIfOn(ctx)
    }

    /** Turning the lock screen on needs the overlay grant first; we take the
     *  user there, and [refreshLockScreen] turns it on for them on return. */
    private var lockAwaitingPermission = false
    fun toggleLockScreen(on: Boolean) {
        if (on && !Settings.canDrawOverlays(ctx)) {
            lockAwaitingPermission = true
            start(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${ctx.packageName}"),
                ),
                "Lock Screen",
            )
            return
        }
        lockAwaitingPermission = false
        LockService.setOn(ctx, on)
        lockScreenOn = on
    }

    /**
     * Renders the desktop wallpaper and sets it as the system lock-screen
     * wallpaper, reporting progress in [lockWallpaperStatus].
     */
    fun applyLockWallpaper() {
        lockWallpaperStatus = "Drawing the wallpaper..."
        viewModelScope.launch {
            lockWallpaperStatus = try {
                withContext(Dispatchers.Default) {
                    // Drawing and the WallpaperManager call run off the main thread, and any
                    // exception becomes the status text. FLAG_LOCK targets only the lock-screen
                    // wallpaper.
                    LockWallpaper.apply(ctx)
                }
                "Done. Lock your phone to see it."
            } catch (e: Exception) {
                "Android didn't accept the wallpaper: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** Start > Control Panel. */
    fun openAndroidSettings() {
        closeMenus()
        start(Intent(Settings.ACTION_SETTINGS), "Control Panel")
    }

    /** Opens Android's default-home settings. */
    fun openHomeSettings() {
        closeMenus()
        start(Intent(Settings.ACTION_HOME_SETTINGS), "Taskbar Properties")
    }

    /** Is Android routing HOME to us? Checked live, never cached. */
    fun isDefaultHome(): Boolean {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val pkg = ctx.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        // A null resolve result or any other package means this launcher is not the default home.
        return pkg == ctx.packageName
    }

    /** Closes the set-home window once we are home; otherwise offers it,
     *  once per session. */
    fun checkDefaultHome() {
        if (isDefaultHome()) {
            windows.removeAll { it.kind == WinKind.SetHome }
        } else if (!askedForHome) {
            askedForHome = true
            openWindow(WinKind.SetHome)
        }
    }

    private var askedForHome = false // once per session

    /** The role grant itself. Set from the activity. */
    var requestHomeRole: (() -> Unit)? = null

    /** Become the default home: asks for the role when the activity set
     *  [requestHomeRole], else opens the home settings. */
    fun makeDefaultHome() {
        closeMenus()
        windows.removeAll { it.kind == WinKind.SetHome }
        val request = requestHomeRole
        if (request != null) request() else openHomeSettings()
    }

    private fun uninstall(app: AppEntry) {
        closeMenus()
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.pkg))
        app.user?.let { intent.putExtra(Intent.EXTRA_USER, it) } // work profile: target that user's copy
        start(intent, app.label)
    }

    private fun appInfo(app: AppEntry) {
        closeMenus()
        val user = app.user
        if (user != null) {
            // Work-profile apps go through LauncherApps for the right user.
            try {
                launcherApps.startAppDetailsActivity(app.component, user, null, null)
            } catch (_: Exception) {
                message(app.label, "Cannot show the details of ${app.label}.", MsgIcon.Error)
            }
        } else {
            start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.pkg)), app.label)
        }
    }

    /**
     * When no activity handles the intent, this shows an error message and returns false.
     */
    internal fun start(intent: Intent, name: String): Boolean = try {
        // NEW_TASK is required when starting an activity from an application context.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        message(
            name,
            "Cannot start $name.\n\nThere is no program associated with this action.",
            MsgIcon.Error,
        )
        false
    }

    /** Run dialog: matches, in order: special targets, installed app names,
     *  URLs/hosts, anything else is the Win95 file-not-found error. */
    fun runCommand(raw: String): Boolean {
        val cmd = raw.trim()
        if (cmd.isEmpty()) return false
        when (cmd.lowercase(Locale.ROOT)) {
            "explorer.exe", "explorer", ".", "c:", "c:\\" -> openWindow(WinKind.MyComputer)
            "control.exe", "control" -> openAndroidSettings()
            "winver" -> about()
            "command.com", "cmd", "command", "dos" -> dosMode()
            else -> {
                // Exact label match beats prefix ("Files" vs "Files (Work)").
                apps.find { it.label.equals(cmd, ignoreCase = true) }?.let { launch(it); return true }
                apps.find { it.label.startsWith(cmd, ignoreCase = true) }?.let { launch(it); return true }
                if (' ' !in cmd && ("://" in cmd || '.' in cmd)) {
                    val url = if ("://" in cmd) cmd else "https://$cmd"
                    return start(Intent(Intent.ACTION_VIEW, Uri.parse(url)), cmd)
                }
                message(
                    cmd,
                    "Cannot find the file '$cmd' (or one of its components). Make sure the path and filename are correct and that all required libraries are available.",
                    MsgIcon.Error,
                )
                return false
            }
        }
        // Only the special targets reach here; the app and URL branches return on their own.
        return true
    }

    fun about() {
        val mem = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
        // availMem is in bytes. For example 2147483648 bytes shows as "2,097,152" KB, grouped per
        // the default locale.
        val kb = "%,d".format(mem.availMem / 1024)
        message(
            "About Windows",
            "Win95 Launcher\nVersion 0.1.61 (Build 950)\n\nThis product is licensed to: you\n\nPhysical memory available to Windows: $kb KB",
            MsgIcon.Info,
        )
    }

    // ---- Windows ----

    fun openWindow(kind: WinKind) {
        closeMenus()
        // Moving an existing window to the end raises it and un-minimizes it instead of opening a
        // second one.
        val existing = windows.indexOfFirst { it.kind == kind } // one of each singleton
        if (existing >= 0) {
            val w = windows.removeAt(existing)
            windows.add(w.copy(minimized = false))
        } else {
            windows.add(Win(nextWinId++, kind))
        }
    }

    fun message(caption: String, text: String, icon: MsgIcon = MsgIcon.Info) {
        closeMenus()
        // Messages are not singletons; each one gets a new window id.
        windows.add(Win(nextWinId++, WinKind.Message(caption, text, icon)))
    }

    fun closeWindow(id: Int) {
        windows.removeAll { it.id == id }
    }

    fun minimizeWindow(id: Int) {
        val i = windows.indexOfFirst { it.id == id }
        if (i >= 0) windows[i] = windows[i].copy(minimized = true)
    }

    /** Click or drag raises without toggling minimize. */
    fun bringToFront(id: Int) {
        // A window already on top needs no remove and add.
        if (focusedId == id) return
        val i = windows.indexOfFirst { it.id == id }
        if (i < 0) return
        val w = windows.removeAt(i)
        windows.add(w.copy(minimized = false))
    }

    fun toggleWindow(id: Int) {
        closeMenus()
        val i = windows.indexOfFirst { it.id == id }
        if (i < 0) return
        // For a taskbar button, a minimized window is restored, the focused one is minimized, and
        // any other window is raised.
        when {
            windows[i].minimized -> bringToFront(id)
            focusedId == id -> minimizeWindow(id)
            else -> bringToFront(id)
        }
    }

    // ---- Power ----

    fun shutDown() {
        closeMenus()
        windows.clear()
        screen = ScreenMode.SafeToTurnOff
    }

    fun restart() {
        closeMenus()
        windows.clear()
        screen = ScreenMode.Booting
        viewModelScope.launch {
            // Desktop returns only if the screen is still Booting after 2.6 s. Another screen set
            // in the meantime is not overridden.
            delay(2600)
            if (screen == ScreenMode.Booting) screen = ScreenMode.Desktop
        }
    }

    fun dosMode() {
        closeMenus()
        windows.clear()
        screen = ScreenMode.Dos
    }

    fun wake() {
        screen = ScreenMode.Desktop
    }

    // ---- Back gesture / hardware key "back" ----

    /** Closes the innermost open thing: context menu, Programs bar, Start
     *  menu, a non-desktop screen, then the focused window. */
    fun onBack() {
        when {
            contextMenu != null -> contextMenu = null
            programsBarShown -> programsBarShown = false
            startOpen -> closeMenus()
            // Back does nothing while booting; the restart timer ends it.
            screen == ScreenMode.Booting -> {}
            screen != ScreenMode.Desktop -> wake()
            else -> focusedId?.let { closeWindow(it) }
        }
    }

    /**
     * Called by the activity when Home is pressed: open menus, the shown
     * Programs bar and the selection reset; windows and the desktop stay.
     */
    fun onHomePressed() {
        closeMenus() // contextMenu + startOpen + startSub
        programsBarShown = false
        selectedId = null
    }
}
