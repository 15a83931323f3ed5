/*
 * One shared separator entry that menus place between groups of MenuItem rows.
 */
package dev.win95.launcher

data object MenuSeparator : MenuEntry
