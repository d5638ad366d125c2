/*
 * parse walks the lines once, collecting key/value pairs into one raw map for the single
 * [Interface] and one map per [Peer] in file order. parseInterface and parsePeer then read the
 * known keys, enforce the required ones and split comma lists with splitCsv. Any other key is
 * collected but ignored.
 */
package com.pelrelix.browser23.data.wireguard

/**
 * 解析 wg-quick 格式 `.conf` 檔為 [WireGuardConfig]。
 *
 * 僅解析 Interface 與 Peer 區段；其餘 key（PreUp/PostUp/SaveConfig 等）一律忽略。
 * `AllowedIPs = 0.0.0.0/0` 視為格式錯誤。
 */
object WgQuickParser {

    /** 解析失敗。 */
    class ParseException(message: String) : IllegalArgumentException(message)

    fun parse(text: String): WireGuardConfig {
        var currentSection: String? = null
        var ifaceRaw: MutableMap<String, String>? = null
        var peerRaws: MutableList<MutableMap<String, String>> = mutableListOf()
        var currentPeer: MutableMap<String, String>? = null

        text.lineSequence().forEachIndexed { idx, rawLine ->
            val lineNo = idx + 1
            // Text from the first '#' on is dropped, so "MTU = 1420 # lan" becomes "MTU = 1420".
            // Blank and comment-only lines are skipped.
            val line = rawLine.substringBefore('#').trim()
            if (line.isEmpty()) return@forEachIndexed

            if (line.startsWith("[") && line.endsWith("]")) {
                val name = line.substring(1, line.length - 1).trim()
                when (name) {
                    "Interface" -> {
                        if (ifaceRaw != null) {
                            throw ParseException("line $lineNo: 重複的 [Interface] 區塊")
                        }
                        ifaceRaw = mutableMapOf()
                    }
                    "Peer" -> {
                        // Each [Peer] header starts a fresh map and appends it right away, so the
                        // keys that follow fill it and peers keep their file order.
                        currentPeer = mutableMapOf()
                        peerRaws.add(currentPeer!!)
                    }
                    else -> throw ParseException("line $lineNo: 未知區塊 [$name]")
                }
                currentSection = name
                return@forEachIndexed
            }

            val sepIdx = line.indexOf('=')
            // -1 means there is no '=' at all, and 0 means the key is empty; both are rejected.
            if (sepIdx <= 0) {
                throw ParseException("line $lineNo: 無法解析「$line」")
            }
            val key = line.substring(0, sepIdx).trim()
            // Only the first '=' splits, so base64 padding survives: "PublicKey = ab=" gives key
            // "PublicKey" and value "ab=". A repeated key overwrites its earlier value.
            val value = line.substring(sepIdx + 1).trim()
            when (currentSection) {
                "Interface" -> (ifaceRaw ?: throw ParseException("line $lineNo: 沒在區塊內")).put(key, value)
                "Peer" -> (currentPeer ?: throw ParseException("line $lineNo: 沒在區塊內")).put(key, value)
                // A key line before any section header fails here.
                null -> throw ParseException("line $lineNo: 在任何區塊外")
            }
        }

        /**
         * Required sections are checked only after the whole text is read, so [Peer] blocks may
         * come before [Interface].
         */
        val iface = ifaceRaw ?: throw ParseException("缺少 [Interface] 區塊")
        if (peerRaws.isEmpty()) throw ParseException("至少需要一個 [Peer] 區塊")

        val ifaceCfg = parseInterface(iface)
        val peers = peerRaws.map { parsePeer(it) }
        return WireGuardConfig(ifaceCfg, peers)
    }

    private fun parseInterface(m: Map<String, String>): WireGuardConfig.Interface {
        val privateKey = m["PrivateKey"] ?: throw ParseException("[Interface] 缺少 PrivateKey")
        val addressStr = m["Address"] ?: throw ParseException("[Interface] 缺少 Address")
        val addresses = splitCsv(addressStr)
        val dns = m["DNS"]?.let { splitCsv(it) } ?: emptyList()
        // A non-numeric MTU becomes null instead of raising an error.
        val mtu = m["MTU"]?.toIntOrNull()
        return WireGuardConfig.Interface(privateKey, addresses, dns, mtu)
    }

    private fun parsePeer(m: Map<String, String>): WireGuardConfig.Peer {
        val publicKey = m["PublicKey"] ?: throw ParseException("[Peer] 缺少 PublicKey")
        val endpoint = m["Endpoint"] ?: throw ParseException("[Peer] 缺少 Endpoint")
        val allowedIps = m["AllowedIPs"]?.let { splitCsv(it) } ?: emptyList()
        // An empty list also covers values like "AllowedIPs = ,", which splitCsv reduces to
        // nothing.
        if (allowedIps.isEmpty()) throw ParseException("[Peer] 缺少 AllowedIPs")
        if (allowedIps.any { it == "0.0.0.0/0" }) {
            throw ParseException("[Peer] AllowedIPs 不允許 0.0.0.0/0(請改用 0.0.0.0/1, 128.0.0.0/1)")
        }
        return WireGuardConfig.Peer(
            publicKey = publicKey,
            presharedKey = m["PresharedKey"],
            endpoint = endpoint,
            allowedIps = allowedIps,
            persistentKeepalive = m["PersistentKeepalive"]?.toIntOrNull(),
        )
    }

    private fun splitCsv(value: String): List<String> =
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
