package dev.win95.launcher.bridge

import dev.win95.launcher.LauncherConfig
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything the WebSocket bridge needs from its owner.
 */
interface BridgeHost {
    fun items(): List<BridgeItem>
    fun config(): LauncherConfig
    /** Null until the screen has reported its layout. */
    fun layout(): JSONObject?
    /**
     * Building the welcome message can throw JSONException; callers must catch it.
     */
    @Throws(JSONException::class)
    fun welcome(): JSONObject
    fun launch(id: String)
    fun applyRemote(config: LauncherConfig)
    fun onClientCount(count: Int)
}
