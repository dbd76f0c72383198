/*
 * Stores the latest server-sent properties in a single-row SQLite table, behind one process-wide
 * helper that init creates.
 */
package com.cymevia.general.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cymevia.general.utils.PropertiesObj

class ServerConfigStorage private constructor(context: Context) :
    SQLiteOpenHelper(context, "sdk_config.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The row id is the primary key, so a fixed id of 1 lets replace overwrite rather than
        // append.
        db.execSQL("CREATE TABLE app_properties (id INTEGER PRIMARY KEY, should_enable_chrome_debug INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // Keeps only the latest properties: one row, replaced on each init.
    fun insertAppProperties(properties: PropertiesObj) {
        val values = ContentValues()
        values.put("id", 1)
        values.put("should_enable_chrome_debug", properties.shouldEnableChromeDebug)
        // replace inserts or overwrites on primary-key conflict, so the table holds at most one
        // row after any number of calls.
        writableDatabase.replace("app_properties", null, values)
    }

    companion object {
        private lateinit var instance: ServerConfigStorage

        fun init(context: Context) {
            // Closes any earlier helper before swapping in a new one, so repeated init calls leave
            // only one helper open.
            if (::instance.isInitialized) instance.close()
            instance = ServerConfigStorage(context)
        }

        /**
         * Throws UninitializedPropertyAccessException if init has not run yet.
         */
        fun getInstance() = instance
    }
}
