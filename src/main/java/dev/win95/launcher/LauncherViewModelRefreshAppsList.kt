package dev.win95.launcher

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun LauncherViewModel.refreshApps() {
    // Tied to viewModelScope, so an unfinished load is cancelled when the view model is cleared.
    viewModelScope.launch {
        // Build the app list off the main thread
        val list = withContext(Dispatchers.IO) { loadApps() }
        apps = list
    }
}
