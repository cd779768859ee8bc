package com.melraria.doit.data

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide holder of the single [AlarmStore], created lazily on first use.
 */
object AlarmStoreProvider {
    /**
     * Lets the first, unlocked read in get see a store published by another thread.
     */
    @Volatile
    private var store: AlarmStore? = null

    fun get(context: Context): AlarmStore =
        store ?: synchronized(this) {
            // Re-checked under the lock so two threads that both saw null cannot build two stores
            // over one file.
            store ?: create(context).also { store = it }
        }

    private fun create(context: Context): AlarmStore {
        // Keep prefs in device-protected storage (readable before user unlock at boot).
        val deviceContext = context.applicationContext.createDeviceProtectedStorageContext()
        return AlarmStore(
            PreferenceDataStoreFactory.create(
                // A corrupted file is replaced with empty preferences.
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
                produceFile = { preferencesFile(deviceContext) },
            ),
        )
    }

    /**
     * This name fixes the file on disk; changing it reads a different file and leaves saved alarm
     * state behind.
     */
    private fun preferencesFile(context: Context): File = context.preferencesDataStoreFile("doit_alarm")
}
