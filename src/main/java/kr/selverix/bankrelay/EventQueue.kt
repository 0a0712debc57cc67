/*
 * Keeps captured relay events in a local SQLite queue with encrypted payloads and tracks which
 * ones each device still has to deliver. enqueue filters events by deposit scope, spots repeats by
 * event id and by an identity tag built from the device and content, and stores the encrypted
 * payload. next, update, blockAuthentication and retryAuthentication then move rows between
 * PENDING, AUTH_ERROR and later states. Rows with in_scope=-1 wait for classifyScopeBatch, which
 * summary also calls. While identity_recovery_holds has a row for a source device, next,
 * blockAuthentication, retryAuthentication and earliestAttempt skip that device's events.
 */
package kr.selverix.bankrelay

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 4; box encrypts and decrypts payloads and derives the identity tags used for
 * content matching.
 */
internal class EventQueue(context: Context, private val box: EventCipher) :
    SQLiteOpenHelper(context, "relay.db", null, 4) {

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
        // With FULL, each commit waits for the data to be synced to disk before it returns.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // in_scope is -1 while unclassified, 1 when inside deposit scope and 0 when outside;
        // scope_error=1 marks a row that could not be classified.
        db.execSQL(
            """CREATE TABLE events (
            event_id TEXT PRIMARY KEY, device_id TEXT NOT NULL, identity_tag TEXT NOT NULL,
            encrypted TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'PENDING',
            attempt INTEGER NOT NULL DEFAULT 0, next_attempt INTEGER NOT NULL DEFAULT 0,
            created_at INTEGER NOT NULL, last_seen INTEGER NOT NULL, duplicates INTEGER NOT NULL DEFAULT 0,
            outcome TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL,
            in_scope INTEGER NOT NULL DEFAULT -1, scope_error INTEGER NOT NULL DEFAULT 0)"""
        )
        // events_delivery follows the filter and order used by next, events_content serves the
        // identity_tag lookup in enqueue, and events_scope follows the WHERE and ORDER BY of
        // classifyScopeBatch.
        db.execSQL("CREATE INDEX events_delivery ON events(device_id,state,next_attempt,created_at)")
        db.execSQL("CREATE INDEX events_content ON events(identity_tag)")
        db.execSQL("CREATE INDEX events_scope ON events(in_scope,scope_error,created_at,event_id)")
        createRecoveryHolds(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any other version pair throws IllegalStateException, so the open fails.
        check(oldVersion in 1..3 && newVersion == 4) { "Unsupported schema upgrade" }
        // Version 1 has no scope columns, and the -1 default puts every existing row into the
        // classification backlog.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE events ADD COLUMN in_scope INTEGER NOT NULL DEFAULT -1")
            db.execSQL("ALTER TABLE events ADD COLUMN scope_error INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE INDEX events_scope ON events(in_scope,scope_error,created_at,event_id)")
        }
        // For versions 1 and 2, every row without a scope error is reset to unclassified, so it
        // goes through classifyScopeBatch again.
        if (oldVersion < 3) db.execSQL("UPDATE events SET in_scope=-1 WHERE scope_error=0")
        // The table is created without IF NOT EXISTS, so this path expects versions 1 to 3 to lack
        // it.
        createRecoveryHolds(db)
    }

    private fun createRecoveryHolds(db: SQLiteDatabase) {
        // from_device_id is the primary key, so each source device has at most one hold, and the
        // CHECK allows only the phases 'held' and 'connected'.
        db.execSQL(
            "CREATE TABLE identity_recovery_holds (from_device_id TEXT PRIMARY KEY," +
                "target_device_id TEXT NOT NULL,ticket_hash TEXT NOT NULL,created_at INTEGER NOT NULL," +
                "phase TEXT NOT NULL CHECK(phase IN ('held','connected')))"
        )
    }

    @Synchronized
    fun prepareRecoveryHold(from: String, target: String, ticketHash: String) {
        // The ticket hash must be exactly 64 lowercase hex characters; a failure throws
        // IllegalArgumentException before any write.
        require(RecoveryHoldContract.permits(from, target) &&
            ticketHash.matches(Regex("[0-9a-f]{64}")))
        writableDatabase.beginTransaction(); try {
            // INSERT OR IGNORE keeps any hold already stored for this source. The check then
            // throws if that hold names a different target, and the transaction rolls back.
            writableDatabase.execSQL("INSERT OR IGNORE INTO identity_recovery_holds(from_device_id,target_device_id,ticket_hash,created_at,phase) VALUES(?,?,?,?, 'held')",
                arrayOf(from,target,ticketHash,System.currentTimeMillis()))
            check(hasRecoveryHold(from,target))
            // Re-preparing the same pair replaces the ticket and sets the phase back to held, even
            // after recoveryComplete. created_at keeps its first value.
            writableDatabase.execSQL("UPDATE identity_recovery_holds SET ticket_hash=?,phase='held' WHERE from_device_id=? AND target_device_id=?",
                arrayOf(ticketHash,from,target))
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    fun hasRecoveryHold(from:String,target:String)=readableDatabase.rawQuery("SELECT 1 FROM identity_recovery_holds WHERE from_device_id=? AND target_device_id=?",arrayOf(from,target)).use{it.moveToFirst()}

    /**
     * Matches any hold from this device, whatever its target or phase.
     */
    fun isRecoveryHeld(deviceId: String) = readableDatabase.rawQuery(
        "SELECT 1 FROM identity_recovery_holds WHERE from_device_id=?", arrayOf(deviceId),
    ).use { it.moveToFirst() }
    /**
     * Counts unsent rows that are not known to be out of scope, so unclassified -1 rows are
     * included. It covers every device that has a hold, in either phase.
     */
    fun recoveryHoldCount()=readableDatabase.rawQuery("SELECT COUNT(*) FROM events e JOIN identity_recovery_holds h ON h.from_device_id=e.device_id WHERE e.in_scope<>0 AND e.state IN ('PENDING','AUTH_ERROR')",null).use{it.moveToFirst();it.getInt(0)}

    /**
     * Does not check that a hold exists for the device.
     */
    fun recoveryHeldUnsentCount(deviceId:String)=readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM events WHERE device_id=? AND in_scope<>0 AND state IN ('PENDING','AUTH_ERROR')",
        arrayOf(deviceId),
    ).use{it.moveToFirst(); it.getInt(0)}

    /**
     * Returns "none" when no held device has unsent events, even if hold rows remain. Otherwise it
     * returns the phase of the newest hold; holds created at 100 and 200 give the phase of the one
     * at 200.
     */
    fun recoveryHoldState():String{
        if(recoveryHoldCount()==0)return "none"
        readableDatabase.rawQuery(
            "SELECT phase FROM identity_recovery_holds ORDER BY created_at DESC LIMIT 1",null
        ).use{return if(it.moveToFirst())it.getString(0) else "none"}
    }

    /**
     * Holds are marked, not deleted, so queries that skip held devices keep skipping them.
     */
    fun recoveryComplete(target:String)=writableDatabase.execSQL(
        "UPDATE identity_recovery_holds SET phase='connected' WHERE target_device_id=?",arrayOf(target))

    /**
     * Matches only in phase held, so a ticket stops matching once recoveryComplete has run for its
     * target.
     */
    fun recoveryTicketMatches(target:String,ticketHash:String)=readableDatabase.rawQuery(
        "SELECT 1 FROM identity_recovery_holds WHERE target_device_id=? AND ticket_hash=? AND phase='held'",arrayOf(target,ticketHash)).use{it.moveToFirst()}

    /**
     * A device counts as unheld unless it has a hold aimed at this target; a hold to another
     * target does not exclude it.
     */
    fun hasUnheldUnsentOtherDevice(target:String)=readableDatabase.rawQuery(
        "SELECT 1 FROM events e WHERE device_id<>? AND in_scope<>0 AND state IN ('PENDING','AUTH_ERROR') AND NOT EXISTS(SELECT 1 FROM identity_recovery_holds h WHERE h.from_device_id=e.device_id AND h.target_device_id=?) LIMIT 1",
        arrayOf(target,target),
    ).use{it.moveToFirst()}

    /**
     * Classifies at most 50 unclassified rows, oldest first, and returns how many were read; 0
     * means none were waiting. Failed rows get scope_error=1, an unsent one turns REJECTED, and they
     * are never selected again, so repeated calls finish.
     */
    @Synchronized
    fun classifyScopeBatch(): Int {
        writableDatabase.beginTransaction()
        try {
            val rows =
                writableDatabase.rawQuery(
                    "SELECT event_id,encrypted,attempt FROM events " +
                        "WHERE in_scope=-1 AND scope_error=0 ORDER BY created_at,event_id LIMIT 50",
                    null,
                ).use { cursor ->
                    val result = ArrayList<QueuedEvent>()
                    while (cursor.moveToNext()) {
                        result.add(QueuedEvent(cursor.getString(0), cursor.getString(1), cursor.getInt(2)))
                    }
                    result
                }
            // All rows are read and the cursor is closed before any update runs.
            rows.forEach { row ->
                try {
                    val event = decrypt(row)
                    // A payload whose decoded eventId differs from the row key is handled like a
                    // decryption failure.
                    require(event.eventId == row.id)
                    // The in_scope=-1 guard leaves untouched any row that was already classified
                    // after it was read.
                    writableDatabase.execSQL(
                        "UPDATE events SET in_scope=? WHERE event_id=? AND in_scope=-1 AND scope_error=0",
                        arrayOf(if (DepositScope.includes(event)) 1 else 0, row.id),
                    )
                } catch (_: Exception) {
                    // Only unsent rows become REJECTED; ACKED or other finished states are kept
                    // and only flagged.
                    writableDatabase.execSQL(
                        "UPDATE events SET scope_error=1,state=CASE WHEN state IN ('PENDING','AUTH_ERROR') THEN 'REJECTED' ELSE state END WHERE event_id=? AND in_scope=-1",
                        arrayOf(row.id),
                    )
                }
            }
            writableDatabase.setTransactionSuccessful()
            // Returns rows read, not rows changed, so a full batch returns 50 even if some updates
            // matched nothing.
            return rows.size
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun hasScopeBackfill() =
        readableDatabase.rawQuery(
            "SELECT 1 FROM events WHERE in_scope=-1 AND scope_error=0 LIMIT 1",
            null,
        ).use { it.moveToFirst() }

    /**
     * Applies whatever the row's state or scope_error.
     */
    fun markOutsideScope(id: String) =
        writableDatabase.execSQL("UPDATE events SET in_scope=0 WHERE event_id=?", arrayOf(id))

    @Synchronized
    fun enqueue(event: RelayEvent): Boolean {
        // Out-of-scope events are dropped without any write and return false.
        if (!DepositScope.includes(event)) return false
        // The same content from the same device always gives the same tag, even under a new event
        // id.
        val tag = box.identity(
            event.deviceId + "\n" +
                EventContract.contentFingerprint(
                    event.notificationKeyHash,
                    event.title,
                    event.text,
                ),
        )
        writableDatabase.beginTransaction()
        try {
            val existing = writableDatabase.rawQuery(
                "SELECT 1 FROM events WHERE event_id=?", arrayOf(event.eventId),
            ).use { it.moveToFirst() }
            val duplicate = writableDatabase.rawQuery(
                "SELECT 1 FROM events WHERE identity_tag=? LIMIT 1", arrayOf(tag),
            ).use { it.moveToFirst() }
            // A null result records another sighting of the row with this event id and returns
            // false. If no row has that id, the update changes nothing but the empty transaction
            // still commits.
            val stored = EventContract.preserveObservation(event, existing, duplicate) ?: run {
                writableDatabase.execSQL(
                    "UPDATE events SET duplicates=duplicates+1,last_seen=? WHERE event_id=?",
                    arrayOf(event.capturedAtMs, event.eventId),
                )
                writableDatabase.setTransactionSuccessful()
                return false
            }
            val values = ContentValues().apply {
                put("event_id", event.eventId)
                put("device_id", event.deviceId)
                put("identity_tag", tag)
                // decrypt rebuilds this same context string from the row id.
                put("encrypted", box.encrypt(EventJson.encode(stored), "event:${event.eventId}"))
                put("in_scope", 1)
                // Matching content under a new id is still stored and starts PENDING, but its
                // outcome asks for review.
                if (duplicate) put("outcome", "repost_requires_review")
                put("created_at", event.capturedAtMs)
                put("last_seen", event.capturedAtMs)
                put("updated_at", event.capturedAtMs)
            }
            // A key conflict throws before setTransactionSuccessful, so the transaction rolls
            // back.
            writableDatabase.insertOrThrow("events", null, values)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return true
    }

    /**
     * Returns the oldest due PENDING row that is classified in scope. Rows that are unclassified
     * or belong to a held device are never returned.
     */
    fun next(deviceId: String, now: Long): QueuedEvent? =
        readableDatabase.rawQuery(
            "SELECT event_id,encrypted,attempt FROM events WHERE device_id=? AND in_scope=1 " +
                "AND scope_error=0 AND state='PENDING' AND NOT EXISTS(SELECT 1 FROM " +
                "identity_recovery_holds h WHERE h.from_device_id=events.device_id) " +
                "AND next_attempt<=? ORDER BY created_at,event_id LIMIT 1",
            arrayOf(deviceId, now.toString()),
        ).use {
            if (!it.moveToFirst()) null
            else QueuedEvent(it.getString(0), it.getString(1), it.getInt(2))
        }

    fun decrypt(row: QueuedEvent) =
        EventJson.decode(box.decrypt(row.encrypted, "event:${row.id}"))

    /**
     * Only a PENDING row changes, so a repeat call after it has left PENDING does nothing. attempt
     * rises even when a retry keeps the row PENDING with a later nextAttempt.
     */
    fun update(id: String, state: QueueState, outcome: String, nextAttempt: Long = 0) {
        require(outcome.matches(Regex("[a-z0-9_:-]{0,64}")))
        writableDatabase.execSQL(
            "UPDATE events SET state=?,outcome=?,next_attempt=?,attempt=attempt+1,updated_at=? WHERE event_id=? AND " +
                "state='PENDING'",
            arrayOf(state.name, outcome, nextAttempt, System.currentTimeMillis(), id),
        )
    }

    /**
     * Blocks every pending row of the device, due or not.
     */
    fun blockAuthentication(deviceId: String) =
        writableDatabase.execSQL(
            "UPDATE events SET state='AUTH_ERROR',outcome='authentication_required',updated_at=? " +
                "WHERE device_id=? AND in_scope=1 AND scope_error=0 AND state='PENDING' AND NOT EXISTS(SELECT 1 FROM identity_recovery_holds h WHERE h.from_device_id=events.device_id)",
            arrayOf(System.currentTimeMillis(), deviceId),
        )

    /**
     * next_attempt=0 makes the rows due at once; attempt is kept.
     */
    fun retryAuthentication(deviceId: String) =
        writableDatabase.execSQL(
            "UPDATE events SET state='PENDING',outcome='',next_attempt=0 " +
                "WHERE device_id=? AND in_scope=1 AND scope_error=0 AND state='AUTH_ERROR' AND NOT EXISTS(SELECT 1 FROM identity_recovery_holds h WHERE h.from_device_id=events.device_id)",
            arrayOf(deviceId),
        )

    /**
     * Unlike hasUnheldUnsentOtherDevice, this ignores holds and also counts unclassified rows.
     */
    fun hasUnsentOtherDevice(deviceId: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM events WHERE device_id<>? AND in_scope<>0 " +
                "AND state IN ('PENDING','AUTH_ERROR') LIMIT 1",
            arrayOf(deviceId),
        ).use { it.moveToFirst() }

    fun hasUnsent(): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM events WHERE in_scope<>0 AND state IN ('PENDING','AUTH_ERROR') LIMIT 1", null,
        ).use { it.moveToFirst() }

    /**
     * Includes unclassified rows, which next does not return until they are classified as 1.
     * Returns null when nothing matches.
     */
    fun earliestAttempt(deviceId: String): Long? =
        readableDatabase.rawQuery(
            "SELECT MIN(next_attempt) FROM events WHERE device_id=? AND in_scope<>0 AND scope_error=0 AND " +
                "state='PENDING' AND NOT EXISTS(SELECT 1 FROM identity_recovery_holds h WHERE h.from_device_id=events.device_id)",
            arrayOf(deviceId),
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }

    internal fun ackSnapshot(): QueueAckSnapshot =
        readableDatabase.rawQuery(
            "SELECT COUNT(*),(SELECT event_id FROM events WHERE in_scope=1 " +
                "AND scope_error=0 AND state='ACKED' ORDER BY updated_at DESC,event_id DESC LIMIT 1)," +
                "COALESCE(MAX(updated_at),0) FROM events WHERE in_scope=1 AND scope_error=0 AND state='ACKED'",
            null,
        ).use { cursor ->
            check(cursor.moveToFirst())
            // The count, the newest acked id (ties on updated_at broken by the larger event_id),
            // and the newest updated_at, or 0 when nothing has been acked.
            QueueAckSnapshot(
                cursor.getInt(0),
                if (cursor.isNull(1)) null else cursor.getString(1),
                cursor.getLong(2),
            )
        }

    /**
     * Classifies at most one batch of 50 first, so a large backlog can still leave unclassified
     * rows in the counts.
     */
    fun summary(): QueueSummary {
        classifyScopeBatch()
        val states = LinkedHashMap<String, Int>()
        // Unsent rows of held devices are left out of the state counts, but duplicates and the
        // recent list still include them.
        readableDatabase.rawQuery(
            "SELECT CASE WHEN scope_error=1 THEN 'REJECTED' ELSE state END AS display_state," +
                "COUNT(*) FROM events WHERE in_scope<>0 AND " +
                "NOT (state IN ('PENDING','AUTH_ERROR') AND EXISTS(SELECT 1 FROM identity_recovery_holds h WHERE h.from_device_id=events.device_id)) " +
                "GROUP BY display_state",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) states[cursor.getString(0)] = cursor.getInt(1)
        }
        val duplicates =
            readableDatabase.rawQuery(
                "SELECT COALESCE(SUM(duplicates),0) FROM events WHERE in_scope<>0",
                null,
            ).use { cursor ->
                cursor.moveToFirst()
                cursor.getInt(0)
            }
        val recent = ArrayList<String>()
        readableDatabase.rawQuery(
            "SELECT event_id,CASE WHEN scope_error=1 THEN 'REJECTED' ELSE state END," +
                "CASE WHEN scope_error=1 THEN 'local_decryption_error' ELSE outcome END FROM events " +
                "WHERE in_scope<>0 ORDER BY updated_at DESC LIMIT 8",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Ids are cut to 8 characters for display.
                val id = cursor.getString(0).take(8)
                val state = cursor.getString(1)
                recent += "$id… · ${stateLabel(state)} · ${cursor.getString(2)}"
            }
        }
        return QueueSummary(
            states["PENDING"] ?: 0,
            states["ACKED"] ?: 0,
            states["AUTH_ERROR"] ?: 0,
            states["REJECTED"] ?: 0,
            duplicates,
            recent,
        )
    }

    /**
     * Any other state, PENDING included, gets the waiting label.
     */
    private fun stateLabel(state: String): String =
        when (state) {
            "ACKED" -> "서버 접수"
            "AUTH_ERROR" -> "인증 오류"
            "REJECTED" -> "확인 필요"
            else -> "전송 대기"
        }
}
