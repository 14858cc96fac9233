/*
 * Keeps sent events in SQLite. SchemaHelper creates the transport_contexts and events tables, with
 * each event row referencing a context row, and EventStore opens the writable database. readCursor
 * runs a reader over a cursor and then closes it. ContextRows.READER turns context rows into
 * SendContext objects.
 */
package store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import runtime.SendContext

fun interface Clock {
    fun getTime(): Long
}

class StoreConfig(@JvmField val cleanupAgeMs: Long) {
    companion object {
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
         */
        @JvmField
        val DEFAULT = StoreConfig(7L * 24 * 60 * 60 * 1000)
    }
}

/** The event database: MIGRATIONS make its tables, and an upgrade makes them anew. */
class SchemaHelper(version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
    /**
     * Statements run in list order, so transport_contexts exists before events references it.
     */
    override fun onCreate(db: SQLiteDatabase) = MIGRATIONS.forEach(db::execSQL)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops both tables, losing all stored rows, and rebuilds them from MIGRATIONS.
        db.execSQL("DROP TABLE IF EXISTS events")
        db.execSQL("DROP TABLE IF EXISTS transport_contexts")
        onCreate(db)
    }

    companion object {
        @JvmField
        val MIGRATIONS = listOf(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, timestamp_ms INTEGER NOT NULL, FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)",
        )
    }
}

class EventStore(
    @JvmField val wallClock: Clock,
    @JvmField val clock: Clock,
    @JvmField val config: StoreConfig,
    private val schema: SchemaHelper,
) {
    fun getDatabase(): SQLiteDatabase = schema.writableDatabase

    companion object {
        /** The reader's result; the cursor is closed in any case. */
        @JvmStatic
        fun readCursor(cursor: Cursor, reader: (Cursor) -> Any?): Any? = cursor.use(reader)
    }
}

object ContextRows {
    /** Rows of (_id, backend_name, priority, extras) as a list of SendContext. */
    @JvmField
    val READER: (Cursor) -> Any? = { cursor ->
        buildList {
            // Columns are read by position, so the query must select _id, backend_name, priority
            // and extras in that order; a null extras stays null.
            while (cursor.moveToNext()) add(SendContext(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)))
        }
    }
}
