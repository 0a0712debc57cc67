/*
 * Stores the device pairing, encrypted through SecretBox under one context label, in private
 * shared preferences, next to a notice code, an authentication-blocked flag and a retry-after
 * time. save validates its input, keeps the first enrollment time when the same device is saved
 * again, and writes synchronously, and read decrypts it back. The listener-connected flag is kept
 * only in memory.
 */
package kr.selverix.bankrelay

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class RelaySettings(context: Context, private val box: SecretBox) {
    private val preferences = context.getSharedPreferences("relay_settings", Context.MODE_PRIVATE)

    @Synchronized
    fun read(): Pairing? {
        // Returns null only when nothing was saved; a decrypted payload missing a field makes
        // getString or getLong throw JSONException.
        val envelope = preferences.getString("pairing", null) ?: return null
        val data = JSONObject(box.decrypt(envelope, "pairing:v1"))
        return Pairing(
            data.getString("endpoint"),
            data.getString("deviceId"),
            data.getString("token"),
            data.getLong("enrolledAtMs")
        )
    }

    @Synchronized
    fun save(endpoint: String, deviceId: String, token: String): Pairing {
        require(EventContract.isValidEndpoint(endpoint)) { "endpoint" }
        // The id must parse as a UUID whose canonical text equals the lowercased input, so
        // upper-case ids pass but shortened forms such as "1-1-1-1-1" fail.
        require(UUID.fromString(deviceId).toString() == deviceId.lowercase(Locale.ROOT)) { "device_id" }
        require(TOKEN.matches(token)) { "token" }
        // The previous pairing decides enrolledAtMs: saving the same device again keeps its old
        // time, and a different device gets the current time.
        val previous = read()
        val pairing = Pairing(
            endpoint,
            deviceId.lowercase(Locale.ROOT),
            token,
            if (previous?.deviceId == deviceId.lowercase(Locale.ROOT))
                previous.enrolledAtMs
            else System.currentTimeMillis()
        )
        val payload = JSONObject()
            .put("endpoint", pairing.endpoint)
            .put("deviceId", pairing.deviceId)
            .put("token", pairing.token)
            .put("enrolledAtMs", pairing.enrolledAtMs)
            .toString()
        // commit() writes synchronously and returns false on failure, which check turns into
        // IllegalStateException, so a returned pairing has been stored.
        check(preferences.edit()
            .putString("pairing", box.encrypt(payload, "pairing:v1"))
            .commit())
        return pairing
    }

    fun setNotice(code: String) = preferences.edit().putString("notice", code).apply()

    fun notice(): String = preferences.getString("notice", "").orEmpty()

    fun authenticationBlocked(): Boolean =
        preferences.getBoolean("auth_blocked", false)

    fun setAuthenticationBlocked(value: Boolean) {
        check(preferences.edit().putBoolean("auth_blocked", value).commit())
    }

    fun setListenerConnected(value: Boolean) {
        listenerConnected = value
    }

    fun listenerConnected(): Boolean = listenerConnected

    @Synchronized
    fun delayUntil(value: Long) {
        // Only moves the time forward: a value earlier than the stored one leaves the stored one,
        // and the read and write are serialized within this instance.
        check(preferences.edit()
            .putLong("retry_after", maxOf(value, throttleUntil()))
            .commit())
    }

    /**
     * 0 when never set.
     */
    fun throttleUntil(): Long = preferences.getLong("retry_after", 0)

    companion object {
        // Shared by every settings instance in the process.
        @Volatile private var listenerConnected = false

        // 43 to 512 characters of letters, digits, underscore or hyphen.
        private val TOKEN = Regex("[A-Za-z0-9_-]{43,512}")
    }
}
