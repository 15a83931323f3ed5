package dev.win95.launcher

import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import dev.win95.launcher.ui.IconRes
import dev.win95.launcher.ui.LauncherApp

class MainActivity : ComponentActivity() {

    private val vm: LauncherViewModel by viewModels()

    /**
     * Registered at construction, because the Activity Result API requires registration before the
     * activity is started.
     */
    private val homeRole = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Role not granted: fall back to the system Home settings
        if (!vm.isDefaultHome()) vm.openHomeSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so it is in place while the rest of setup runs.
        CrashLog.install(this)
        super.onCreate(savedInstanceState)
        // Set before setContent, which composes the UI.
        IconRes.resources = resources

        // Transparent, edge-to-edge window so content draws behind the system bars.
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )

        // Drop the navigation bar contrast scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // The view model holds this callback; onDestroy clears it so the view model does not keep
        // this activity alive.
        vm.requestHomeRole = { requestHomeRole() }

        setContent { LauncherApp(vm) }
    }

    override fun onResume() {
        super.onResume()
        // Re-check state that may have changed while the activity was in the background.
        vm.checkDefaultHome()
        vm.update.checkForUpdate()
        vm.files.refreshFileAccess()
        vm.refreshLockScreen()
    }

    override fun onDestroy() {
        vm.requestHomeRole = null
        super.onDestroy()
    }

    private fun requestHomeRole() {
        // RoleManager exists only on Q and newer; older versions go straight to Home settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
            ) {
                homeRole.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME))
                return
            }
        }
        // Reached below Q, when RoleManager is missing, or when the home role is unavailable or
        // already held.
        vm.openHomeSettings()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new home intent while running means the Home key was pressed.
        vm.onHomePressed()
    }
}
