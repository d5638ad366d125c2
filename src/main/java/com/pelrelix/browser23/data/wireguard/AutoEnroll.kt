package com.pelrelix.browser23.data.wireguard

import android.content.Context
import com.wireguard.crypto.KeyPair
import com.pelrelix.browser23.data.postJson
import org.json.JSONObject

/**
 * First-launch enrollment: a fresh WireGuard key pair for this device, its public key enrolled with
 * the backend, and the wg-quick profile built from the backend's answer. Throws on any failure.
 */
object AutoEnroll {

    /** [rawConf] is wg-quick text; [allocatedIp] the tunnel address the backend gave. */
    data class Result(val rawConf: String, val deviceId: String, val allocatedIp: String)

    fun enroll(context: Context, baseUrl: String): Result {
        val keys = KeyPair()
        val body = JSONObject()
            .put("public_key", keys.publicKey.toBase64())
            .put("package", context.packageName)
            .toString()
        val conn = postJson("$baseUrl/api/vpn/enroll", body, timeoutMs = 10_000)
        check(conn.responseCode in 200..299) { "enroll failed: HTTP ${conn.responseCode}" }
        val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val ipv4 = o.getString("address")
        val ipv6 = o.optString("address_v6")
        val rawConf = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${keys.privateKey.toBase64()}")
            appendLine("Address = $ipv4/32" + if (ipv6.isNotBlank()) ", $ipv6/128" else "")
            appendLine("DNS = ${o.optString("dns", "1.1.1.1")}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${o.getString("server_public_key")}")
            appendLine("Endpoint = ${o.getString("endpoint")}")
            // 0.0.0.0/0 is refused by WgQuickParser, so IPv4 is split in two halves.
            appendLine("AllowedIPs = 0.0.0.0/1, 128.0.0.0/1, ::/0")
            appendLine("PersistentKeepalive = 25")
        }
        WgQuickParser.parse(rawConf)
        return Result(rawConf = rawConf, deviceId = o.getString("device_id"), allocatedIp = ipv4)
    }
}
