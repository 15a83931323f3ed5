package dev.win95.launcher.ui

import androidx.compose.runtime.MutableState

import dev.win95.launcher.LauncherViewModel

import java.io.File

// Runs the Explorer file action with the captured row state.
class ExplorerKtExternalSyntheticLambda2(
    private val vm: LauncherViewModel,
    private val file: File,
    private val onDone: () -> Any?,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
) : () -> Any? {
    /**
     * Each call reruns the action with the same file and both states, and returns its result
     * unchanged.
     */
    override fun invoke(): Any? = explorerFileAction(vm, file, onDone, firstState, secondState)
}
