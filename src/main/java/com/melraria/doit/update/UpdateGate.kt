package com.melraria.doit.update

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URL

/**
 * The forced update: the version the update server names, while it is newer than the installed
 * one. The server's address is the manifest meta-data [URL_KEY].
 */
object UpdateGate {
    private const val TAG = "DoIt"
    private const val URL_KEY = "com.melraria.doit.UPDATE_URL"
    private const val TIMEOUT_MS = 10_000

    private val state = MutableStateFlow<RequiredVersion?>(null)

    /** Null while no update is needed, else the version that must be installed. */
    val required: StateFlow<RequiredVersion?> = state

    /** One check at a time, in call order, so the newest call's answer is the one kept. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Asks the update server in the background. An unreachable server or a bad answer clears the
     * requirement (and is logged), so the app stays usable.
     */
    fun refresh(context: Context) {
        val app = context.applicationContext
        scope.launch {
            state.value = try {
                val address = app.packageManager
                    .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString(URL_KEY)
                    ?: error("no $URL_KEY in the manifest")
                val installed = PackageInfoCompat.getLongVersionCode(
                    app.packageManager.getPackageInfo(app.packageName, 0)
                )
                decide(fetch(address), installed)
            } catch (e: Exception) {
                Log.w(TAG, "update check failed", e)
                null
            }
        }
    }

    /**
     * Reads the server's answer (JSON: versionCode, versionName, url, sha256); the version it
     * names is required only when its code is above [installed]. A malformed answer throws.
     */
    internal fun decide(answer: String, installed: Long): RequiredVersion? {
        val json = JSONObject(answer)
        val offered = RequiredVersion(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            url = json.getString("url"),
            sha256 = json.getString("sha256"),
        )
        return offered.takeIf { it.versionCode > installed }
    }

    private fun fetch(address: String): String {
        val connection = URL(address).openConnection()
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        // An HTTP error status throws here.
        return connection.getInputStream().bufferedReader().use { it.readText() }
    }
}
