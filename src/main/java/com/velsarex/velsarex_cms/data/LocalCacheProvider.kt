package com.velsarex.velsarex_cms.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local SQLite store.
 */
class LocalCacheProvider(context: Context) : SQLiteOpenHelper(context, "local_cache.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE auth_data (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, endpoint TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun authDataStore() = AuthDataStore(this)

    /**
     * The saved broadcast auth data.
     */
    class AuthDataStore(private val helper: SQLiteOpenHelper) {
        /** Saves the item; an id of 0 gets a new one. Returns the row id. */
        fun insert(item: AuthDataItem): Long {
            val values = ContentValues()
            if (item.id != 0) values.put("id", item.id)
            values.put("key", item.key)
            values.put("endpoint", item.endpoint)
            return helper.writableDatabase.insertWithOnConflict(
                "auth_data", null, values, SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }
}
