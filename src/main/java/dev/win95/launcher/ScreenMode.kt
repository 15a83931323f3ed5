/*
 * Defines four screen modes as enum constants, declared in a fixed order.
 */
package dev.win95.launcher

enum class ScreenMode { Desktop, SafeToTurnOff, Booting, Dos }
