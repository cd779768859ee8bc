package com.melraria.doit.update

/**
 * The version the update server names: its version code, the name the update screen shows, where
 * the file is and the SHA-256 (hex) the downloaded file must have.
 */
data class RequiredVersion(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
)
