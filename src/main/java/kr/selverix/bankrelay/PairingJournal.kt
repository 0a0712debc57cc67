package kr.selverix.bankrelay

/**
 * Durable storage of the encrypted pending-pairing record.
 */
interface PairingJournal {
    fun read(): String?
    fun commit(encrypted: String): Boolean
}
