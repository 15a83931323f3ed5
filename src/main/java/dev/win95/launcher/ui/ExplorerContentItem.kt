/*
 * Renders the file at index i of list as a FileRow.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.win95.launcher.LauncherViewModel

import java.io.File

@Composable
fun LazyItemScope.ExplorerContentItem(list: List<File>, vm: LauncherViewModel, i: Int) {
    val file = list[i]
    FileRow(vm, file)
}
