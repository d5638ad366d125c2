package com.pelrelix.browser23.stubs.backend

/** multipart/form-data parser for the stand-in's speech upload: field name -> bytes. */
internal object Multipart {
    fun parse(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val delimiter = "--$boundary".toByteArray()
        val out = HashMap<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size + 2          // CRLF after the delimiter
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
            if (headerEnd in 0 until next) {
                val headers = String(body, partStart, headerEnd - partStart)
                val name = Regex("name=\"([^\"]+)\"").find(headers)?.groupValues?.get(1)
                if (name != null) out[name] = body.copyOfRange(headerEnd + 4, next - 2)
            }
            start = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
