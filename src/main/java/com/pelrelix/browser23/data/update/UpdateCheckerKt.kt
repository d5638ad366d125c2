@file:JvmName("UpdateCheckerKt")

package com.pelrelix.browser23.data.update

import android.app.DownloadManager
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

internal fun DownloadManager.statusOf(id: Long): Int {
    val q = DownloadManager.Query().setFilterById(id)
    query(q).use { c ->
        if (!c.moveToFirst()) return DownloadManager.STATUS_FAILED
        val idx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
        return if (idx >= 0) c.getInt(idx) else DownloadManager.STATUS_FAILED
    }
}

internal fun sha256Of(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { fis ->
        val buf = ByteArray(8192)
        while (true) {
            val n = fis.read(buf)
            if (n <= 0) break
            md.update(buf, 0, n)
        }
    }
    // Produces 64 lowercase hex characters; callers compare case-insensitively.
    return md.digest().joinToString("") { "%02x".format(it) }
}
