package dev.win95.launcher.ui

import android.content.res.Resources

/** Globally shared [Resources]; must be set before the first read. */
object IconRes { lateinit var resources: Resources }
