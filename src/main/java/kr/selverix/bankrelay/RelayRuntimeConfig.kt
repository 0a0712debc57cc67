/*
 * Reads runtime tuning values from one meta tag named relay-runtime-config in an HTML page and
 * falls back to defaults when no such tag exists. Parsing is strict: a second tag, a repeated
 * attribute or key, an unknown key, a wrong schemaVersion or an out-of-range number throws instead
 * of being ignored. json() writes the values back under the same key names with schemaVersion 1.
 */
package kr.selverix.bankrelay

import org.json.JSONObject

internal data class RelayRuntimeConfig(
    val manualRefreshIntervalMs: Long = 0,
    val foregroundPollIntervalMs: Long = 5_000,
    val otaCheckIntervalMs: Long = 60_000,
    val historyPageSize: Int = 5,
    val searchPageSize: Int = 5,
    val noticeDurationMs: Long = 3_000,
) {
    companion object {
        fun fromHtml(html: ByteArray): RelayRuntimeConfig {
            val text = html.toString(Charsets.UTF_8)
            val tags = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(text).filter {
                // The backreference makes the closing quote match the opening one, so name='x' and
                // name="x" both match.
                Regex("\\bname\\s*=\\s*(['\"])relay-runtime-config\\1", RegexOption.IGNORE_CASE)
                    .containsMatchIn(it.value)
            }.toList()
            if (tags.isEmpty()) return RelayRuntimeConfig()
            require(tags.size == 1)
            // Captures name, quote and value; the lazy value stops at the first matching quote.
            val attributes = Regex("([A-Za-z][A-Za-z0-9_-]*)\\s*=\\s*(['\"])(.*?)\\2")
                .findAll(tags.single().value)
                .toList()
            // Attribute names are compared case-insensitively, so Content and content count as a
            // duplicate.
            require(attributes.map { it.groupValues[1].lowercase() }.distinct().size == attributes.size)
            val content = attributes.filter { it.groupValues[1].lowercase() == "content" }.singleOrNull()
                ?: throw IllegalArgumentException("runtime_content")
            val contentText = content.groupValues[3]
            require(contentText.toByteArray(Charsets.UTF_8).size <= 1024)
            // Counts every quoted name followed by a colon in the raw text, so a key written twice
            // is caught here.
            val names = Regex("\"([A-Za-z][A-Za-z0-9]*)\"\\s*:")
                .findAll(contentText)
                .map { it.groupValues[1] }
                .toList()
            require(names.distinct().size == names.size)
            val json = JSONObject(contentText)
            val allowed = setOf(
                "schemaVersion",
                "manualRefreshIntervalMs",
                "foregroundPollIntervalMs",
                "otaCheckIntervalMs",
                "historyPageSize",
                "searchPageSize",
                "noticeDurationMs",
            )
            // The raw name scan must agree with the parsed keys in both set and count; an extra
            // quoted name followed by a colon inside a string value would break this.
            require(names.toSet() == json.keys().asSequence().toSet() && names.size == json.length())
            require(json.keys().asSequence().all { it in allowed })
            // Must be an Int equal to 1; a non-integer value fails the type check.
            require(json.opt("schemaVersion") is Int && json.getInt("schemaVersion") == 1)
            // A missing key gives the default; a present one must be an Int or Long within
            // min..max. For example, historyPageSize 7 fails the 1..5 range.
            fun number(name: String, default: Long, min: Long, max: Long): Long {
                if (!json.has(name)) return default
                val value = json.get(name)
                require(value is Int || value is Long)
                return (value as Number).toLong().also { require(it in min..max) }
            }
            return RelayRuntimeConfig(
                manualRefreshIntervalMs = number("manualRefreshIntervalMs", 0, 0, 300_000),
                foregroundPollIntervalMs = number("foregroundPollIntervalMs", 5_000, 5_000, 60_000),
                otaCheckIntervalMs = number("otaCheckIntervalMs", 60_000, 60_000, 3_600_000),
                historyPageSize = number("historyPageSize", 5, 1, 5).toInt(),
                searchPageSize = number("searchPageSize", 5, 1, 5).toInt(),
                noticeDurationMs = number("noticeDurationMs", 3_000, 1_000, 10_000),
            )
        }
    }

    fun json(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("manualRefreshIntervalMs", manualRefreshIntervalMs)
        .put("foregroundPollIntervalMs", foregroundPollIntervalMs)
        .put("otaCheckIntervalMs", otaCheckIntervalMs)
        .put("historyPageSize", historyPageSize)
        .put("searchPageSize", searchPageSize)
        .put("noticeDurationMs", noticeDurationMs)
}
