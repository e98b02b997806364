/*
 * Keeps one shared SQLiteDatabase handle for the process: getInstance builds the object on its
 * first call, the init block opens the database through an SQLiteOpenHelper subclass, and
 * getDatabase returns that stored handle.
 */
package com.calsario.databasemodule

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseSingleton private constructor(context: Context) {

    private val databaseName = "GeoMasterDB"
    private val databaseVersion = 1
    private var database: SQLiteDatabase? = null

    init {
        val databaseHelper = DatabaseHelper(context)
        // writableDatabase opens or creates the database file at this point, so constructing the
        // singleton already touches disk.
        database = databaseHelper.writableDatabase
    }

    private inner class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

        override fun onCreate(db: SQLiteDatabase) {
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    fun getDatabase(): SQLiteDatabase? {
        return database
    }

    companion object {
        // Singleton instance
        private var instance: DatabaseSingleton? = null
        fun getInstance(context: Context): DatabaseSingleton {
            if (instance == null) {
                // Passing the application context stops the stored instance from holding on to an
                // Activity or another short-lived context.
                instance = DatabaseSingleton(context.applicationContext)
            }
            return instance!!
        }
    }
}
