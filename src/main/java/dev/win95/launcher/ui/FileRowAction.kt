package dev.win95.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import dev.win95.launcher.LauncherViewModel

import java.io.File

// Runs the Explorer file action with the captured row state.
class FileRowAction(
    private val vm: LauncherViewModel,
    private val file: File,
    private val onDone: () -> Unit,
    private val origin: MutableState<Offset>,
    private val height: MutableState<Int>,
) : () -> Unit {
    /**
     * Each call reruns the action with the same file and both states.
     */
    override fun invoke() = explorerFileAction(vm, file, onDone, origin, height)
}
