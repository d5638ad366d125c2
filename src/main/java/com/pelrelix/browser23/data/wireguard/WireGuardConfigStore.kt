/*
 * Keeps raw wg-quick texts by name in an encrypted preferences file and parses them on demand.
 * save validates the text through WgQuickParser before storing it, load parses again on every
 * call, and list and delete work on the prefixed keys.
 */
package com.pelrelix.browser23.data.wireguard

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 以 [EncryptedSharedPreferences] 把 raw `.conf` 文字加密落地於 app sandbox。
 *
 * - 可有多個 named config。
 * - 不做記憶體 cache：每次讀取都重新解析。
 */
class WireGuardConfigStore(context: Context) {

    private val prefs: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** 解析後儲存；同名會覆蓋。 */
    fun save(name: String, rawConf: String): WireGuardConfig {
        require(name.isNotBlank()) { "name 不可為空" }
        // Parsing comes first, so text that throws ParseException is never stored. The raw text,
        // not the parsed object, is what gets saved.
        val parsed = WgQuickParser.parse(rawConf)
        // apply() updates the in-memory map at once and writes to disk in the background.
        prefs.edit().putString(keyConf(name), rawConf).apply()
        return parsed
    }

    /** load 後解析；不存在時回 null。 */
    fun load(name: String): WireGuardConfig? {
        val raw = prefs.getString(keyConf(name), null) ?: return null
        return WgQuickParser.parse(raw)
    }

    /** load raw 文字。 */
    fun loadRaw(name: String): String? = prefs.getString(keyConf(name), null)

    /**
     * Only keys with the "conf:" prefix count. Names come back with the prefix stripped and sorted
     * lexicographically.
     */
    fun list(): List<String> = prefs.all.keys
        .asSequence()
        .filter { it.startsWith(KEY_PREFIX) }
        .map { it.removePrefix(KEY_PREFIX) }
        .sorted()
        .toList()

    fun delete(name: String): Boolean {
        val k = keyConf(name)
        // Returns false without writing when the name was never saved.
        if (!prefs.contains(k)) return false
        prefs.edit().remove(k).apply()
        return true
    }

    private fun keyConf(name: String) = KEY_PREFIX + name

    companion object {
        private const val FILE_NAME = "wg_configs"
        private const val KEY_PREFIX = "conf:"
    }
}
