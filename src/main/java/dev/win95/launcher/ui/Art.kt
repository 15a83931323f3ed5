/*
 * Collects the launcher's Windows 95 icons as named ResArt values, each backed by its own drawable
 * and grouped by where it appears: system, shell folders, Start menu, drives, dialogs, app logos,
 * logon and file types. Because Art is a Kotlin object, every entry is created once, the first
 * time any member is touched, and those same instances are shared by all callers. LockWallpaper
 * takes flag's image as an Android bitmap and draws it without filtering into a square 34% of the
 * wallpaper width, so a 720-pixel-wide bitmap gets a 244-pixel flag (720 × 0.34 = 244.8,
 * truncated).
 */
package dev.win95.launcher.ui

import dev.win95.launcher.R

/**
 * The Windows-95 UI art as [ResArt] entries, backed by the `w95_*` drawables.
 */
object Art {
    // ── System / OS ──────────────────────────────────────────────────────────
    val flag = ResArt(R.drawable.w95_flag)
    val computer = ResArt(R.drawable.w95_computer)
    val shutdown = ResArt(R.drawable.w95_shutdown)

    // ── Shell folders ────────────────────────────────────────────────────────
    val bin = ResArt(R.drawable.w95_bin)
    val folder = ResArt(R.drawable.w95_folder)
    val doc = ResArt(R.drawable.w95_doc)

    // ── Classic Start-menu items ─────────────────────────────────────────────
    val controlPanel = ResArt(R.drawable.w95_control_panel)
    /**
     * find is the Start-menu Find item, and appFind further down is a separate entry with a
     * different drawable, so switching one does not change the other.
     */
    val find = ResArt(R.drawable.w95_find)
    val run = ResArt(R.drawable.w95_run)
    val programs = ResArt(R.drawable.w95_programs)
    val dos = ResArt(R.drawable.w95_dos)

    // ── Drives / network ─────────────────────────────────────────────────────
    val floppy = ResArt(R.drawable.w95_floppy)
    val drive = ResArt(R.drawable.w95_drive)
    val network = ResArt(R.drawable.w95_network)

    // ── Dialog icons ─────────────────────────────────────────────────────────
    val help = ResArt(R.drawable.w95_help)
    val info = ResArt(R.drawable.w95_info)
    val error = ResArt(R.drawable.w95_error)
    val warning = ResArt(R.drawable.w95_warning)

    // ── App logos ────────────────────────────────────────────────────────────
    val appPhone = ResArt(R.drawable.w95_app_phone)
    /**
     * Each app logo has its own drawable, so supporting another app means adding a drawable and a
     * matching value here.
     */
    val appMessages = ResArt(R.drawable.w95_app_messages)
    val appGmail = ResArt(R.drawable.w95_app_gmail)
    val appCamera = ResArt(R.drawable.w95_app_camera)
    val appStore = ResArt(R.drawable.w95_app_store)
    val appSoundcloud = ResArt(R.drawable.w95_app_soundcloud)
    val appSpotify = ResArt(R.drawable.w95_app_spotify)
    val appGallery = ResArt(R.drawable.w95_app_gallery)
    val appBrave = ResArt(R.drawable.w95_app_brave)

    // ── Logon ────────────────────────────────────────────────────────────────
    /** Logon-screen key. */
    val logonKey = ResArt(R.drawable.w95_logon_key)
    /** Recycle Bin with contents. */
    val binFull = ResArt(R.drawable.w95_bin_full)

    // ── More app logos ───────────────────────────────────────────────────────
    val appBrowser = ResArt(R.drawable.w95_app_browser)
    val appCalculator = ResArt(R.drawable.w95_app_calculator)
    val appCalendar = ResArt(R.drawable.w95_app_calendar)
    val appClock = ResArt(R.drawable.w95_app_clock)
    val appContacts = ResArt(R.drawable.w95_app_contacts)
    val appFind = ResArt(R.drawable.w95_app_find)
    val appHealth = ResArt(R.drawable.w95_app_health)
    val appMembers = ResArt(R.drawable.w95_app_members)
    val appNotes = ResArt(R.drawable.w95_app_notes)
    val appSettings = ResArt(R.drawable.w95_app_settings)
    val appSmartswitch = ResArt(R.drawable.w95_app_smartswitch)
    val appSmartthings = ResArt(R.drawable.w95_app_smartthings)
    val appRecorder = ResArt(R.drawable.w95_app_recorder)
    val appWallet = ResArt(R.drawable.w95_app_wallet)

    // ── File-type icons ──────────────────────────────────────────────────────
    val fileImage = ResArt(R.drawable.w95_file_image)
    /**
     * Nothing here maps a file name or type to these icons, so the caller has to pick the entry.
     */
    val fileVideo = ResArt(R.drawable.w95_file_video)
    val fileAudio = ResArt(R.drawable.w95_file_audio)
    val fileText = ResArt(R.drawable.w95_file_text)
    val fileZip = ResArt(R.drawable.w95_file_zip)
    val fileApk = ResArt(R.drawable.w95_file_apk)
    val fileBlank = ResArt(R.drawable.w95_file_blank)
}
