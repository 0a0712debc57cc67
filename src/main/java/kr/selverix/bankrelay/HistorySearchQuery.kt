package kr.selverix.bankrelay

import java.text.Normalizer

object HistorySearchQuery {
    /**
     * NFKC form, control characters dropped, white space folded to single spaces; 1 to 64
     * characters.
     */
    fun normalize(query: String): String {
        val value = Normalizer.normalize(query, Normalizer.Form.NFKC)
            .filterNot { it.isISOControl() && !it.isWhitespace() }
            .replace(Regex("\\s+"), " ")
            .trim()
        require(value.length in 1..64) { "query" }
        return value
    }
}
