package kr.selverix.bankrelay

/**
 * Strict parser of one flat JSON object whose values are strings or integers (read as Long).
 * Nesting, other value types, a repeated key and trailing text are refused.
 */
class FlatJson(private val text: String) {
    private var index = 0

    fun read(): Map<String, Any> {
        val result = LinkedHashMap<String, Any>()
        expect('{')
        if (peek() == '}') index++ else {
            do {
                val key = string()
                expect(':')
                val value: Any = if (peek() == '"') string() else integer()
                require(result.put(key, value) == null) { "json_duplicate_key" }
            } while (accept(','))
            expect('}')
        }
        space()
        require(index == text.length) { "json_trailing" }
        return result
    }

    private fun space() {
        while (index < text.length && text[index] in " \t\r\n") index++
    }

    private fun peek(): Char {
        space()
        require(index < text.length) { "json_end" }
        return text[index]
    }

    private fun accept(char: Char): Boolean = (peek() == char).also { if (it) index++ }

    private fun expect(char: Char) = require(accept(char)) { "json_syntax" }

    private fun string(): String {
        expect('"')
        val out = StringBuilder()
        while (true) {
            require(index < text.length) { "json_end" }
            val char = text[index++]
            when {
                char == '"' -> return out.toString()
                char < ' ' -> throw IllegalArgumentException("json_control")
                char != '\\' -> out.append(char)
                else -> {
                    require(index < text.length) { "json_end" }
                    when (val escape = text[index++]) {
                        '"', '\\', '/' -> out.append(escape)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            require(index + 4 <= text.length) { "json_end" }
                            out.append(text.substring(index, index + 4).toInt(16).toChar())
                            index += 4
                        }
                        else -> throw IllegalArgumentException("json_escape")
                    }
                }
            }
        }
    }

    private fun integer(): Long {
        val start = index
        if (text[index] == '-') index++
        while (index < text.length && text[index].isDigit()) index++
        val digits = text.substring(start, index)
        require(Regex("-?(0|[1-9][0-9]*)").matches(digits)) { "json_number" }
        return digits.toLong()
    }
}
