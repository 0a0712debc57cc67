package kr.selverix.bankrelay

/**
 * Decides from a notification's own text whether it is a deposit notice.
 */
object DepositScope {
    private val amount = Regex("[0-9][0-9,]*\\s*원")

    fun includes(event: RelayEvent): Boolean {
        val content = event.title + "\n" + event.text
        return content.contains("입금") && amount.containsMatchIn(content)
    }
}
