/*
 * Wraps one open SQLiteDatabase and turns caller-supplied names, column descriptions and clause
 * fragments into SQL text, which it runs through execSQL, rawQuery or query. Table-level work
 * (create, add column, clear, count, read schema) and row-level work (batch insert, filtered or
 * grouped select, free-form query, two-table join) all share that one handle. ColumnDetails is the
 * common column description: createMainTableIfNeeded and addColumnToTable read the same flags and
 * emit constraints in the same order. Batch inserts and column additions run inside a transaction,
 * so a failure there leaves no partial change. Several methods report failures as returned text
 * instead of throwing.
 */
package com.calsario.databasemodule

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.ContentValues.TAG
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log

/**
 * Every method uses the database passed in, and the class never opens or closes it, so the caller
 * must keep it open while this object is in use.
 */
class TableCreator(private val database: SQLiteDatabase) {

    // Data class for column details
    data class ColumnDetails(
        val name: String,
        val dataType: String,
        val primaryKey: Boolean = false,
        val autoIncrement: Boolean = false,
        val foreignKey: Boolean = false,
        val foreignKeyReference: String = "",
        val default: Boolean = false,
        val defaultValue: Any = "",
        val nullable: Boolean = true,
        val unique: Boolean = false
    )

    // Function to create the main table along with any referenced tables
    fun createMainTableIfNeeded(tableName: String, columns: Array<ColumnDetails>): String {
        /**
         * Column definitions are appended in array order, each as name and type followed by
         * constraints in this fixed order: NOT NULL, PRIMARY KEY, AUTOINCREMENT, UNIQUE, DEFAULT,
         * REFERENCES. AUTOINCREMENT is emitted only when primaryKey is also set, and IF NOT EXISTS
         * makes a repeat call on an existing table a no-op.
         */
        val createTableQuery = StringBuilder("CREATE TABLE IF NOT EXISTS $tableName (")

        for (column in columns) {
            createTableQuery.append("${column.name} ${column.dataType}")


            if (!column.nullable) {
                createTableQuery.append(" NOT NULL")
            }
            if (column.primaryKey) {
                createTableQuery.append(" PRIMARY KEY")
                if (column.autoIncrement) {
                    createTableQuery.append(" AUTOINCREMENT")
                }
            }
            if (column.unique) {
                createTableQuery.append(" UNIQUE")
            }
            if (column.default) {
                // defaultValue is written with its toString() and no quoting, so a text default
                // must carry its own quotes, for example "'none'", while 0 gives DEFAULT 0.
                createTableQuery.append(" DEFAULT ${column.defaultValue}")
            }
            if (column.foreignKey) {
                // foreignKeyReference is pasted exactly as written, so "orders(id)" gives
                // REFERENCES orders(id).
                createTableQuery.append(" REFERENCES ${column.foreignKeyReference}")

            }
            createTableQuery.append(", ")
        }

        /**
         * Each column ended with ", ", so deleting the character at length-2 drops only the final
         * comma; two columns give (id INTEGER PRIMARY KEY, name TEXT ) with a space left before
         * the bracket.
         */
        createTableQuery.deleteCharAt(createTableQuery.length - 2) // Remove last comma
        createTableQuery.append(")")

        database.execSQL(createTableQuery.toString())

        /**
         * Only the first column flagged foreignKey is examined, and the text before its bracket
         * gives the table name, so "orders(id)" yields orders. The main table can be created first
         * because SQLite accepts a REFERENCES clause naming a table that does not exist yet.
         */
        val referencedTableName = columns.find { it.foreignKey }?.foreignKeyReference?.substringBefore("(")?.trim()

        /**
         * createForeignKeyTable uses plain CREATE TABLE without IF NOT EXISTS, so this existence
         * check must come first, or a second call would fail on the existing table.
         */
        if (referencedTableName != null && !tableExists(referencedTableName)) {
            createForeignKeyTable(referencedTableName)
        }


        /**
         * The same text is returned whether or not a table was actually created, while SQL errors
         * from execSQL propagate as exceptions.
         */
        return "Table Created Successfully..."
    }

    fun getTableSchema(tableName: String): String {
        val cursor = database.rawQuery("PRAGMA table_info($tableName)", null)
        val schemaBuilder = StringBuilder()

        while (cursor.moveToNext()) {
            val columnName = cursor.getString(cursor.getColumnIndex("name"))
            val columnType = cursor.getString(cursor.getColumnIndex("type"))
            schemaBuilder.append("Column Name: $columnName, Column Type: $columnType\n")
        }

        cursor.close()
        return schemaBuilder.toString()
    }

    /**
     * The name is bound as a query parameter. sqlite_master lists indexes and triggers under their
     * table's tbl_name, so any matching row counts as existing, and that includes a view of the
     * same name.
     */
    private fun tableExists(tableName: String): Boolean {
        val cursor = database.rawQuery(
            "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
            arrayOf(tableName)
        )
        val tableExists = cursor.count > 0
        cursor.close()
        return tableExists
    }

    // Function to create a foreign key table if it doesn't exist
    private fun createForeignKeyTable(tableName: String) {

        // The referenced table always gets the same three columns, id, column1 and column2,
        // whatever the referencing column expects.
        val createForeignKeyTableQuery =
            "CREATE TABLE $tableName (id INTEGER PRIMARY KEY AUTOINCREMENT," + "column1 TEXT,column2 INTEGER)"

        database.execSQL(createForeignKeyTableQuery)
    }


    /**
     * Returns a message for every handled outcome. A missing table or an already existing column
     * is logged and reported without touching the schema, and an SQLiteException from either
     * statement comes back as Error text.
     */
    fun addColumnToTable(tableName: String, column: ColumnDetails): String {
        // Check if the table exists
        if (!tableExists(tableName)) {
            Log.e("Table Creator", "Table $tableName does not exist.")
            return "Table " + tableName + " does not exist"
        } else {
            // Check if the column already exists in the table
            if (columnExistsInTable(tableName, column.name)) {
                Log.e("Table Creator", "Column ${column.name} already exists in table $tableName.")
                return "Column " + column.name + " already exists in table " + tableName + "."
            } else {
                // Construct the ALTER TABLE query
                val alterTableQuery = StringBuilder("ALTER TABLE $tableName ADD COLUMN ${column.name} ${column.dataType}")
                // Add constraints based on column properties
                if (!column.nullable) {
                    alterTableQuery.append(" NOT NULL")
                }
                if (column.primaryKey) {
                    alterTableQuery.append(" PRIMARY KEY")
                    if (column.autoIncrement) {
                        alterTableQuery.append(" AUTOINCREMENT")
                    }
                }
                if (column.default) {
                    alterTableQuery.append(" DEFAULT ${column.defaultValue}")
                }
                if (column.foreignKey) {
                    alterTableQuery.append(" REFERENCES ${column.foreignKeyReference}")
                }
                // Execute the ALTER TABLE query; SQLite adds no UNIQUE column, so a unique index keeps it unique
                database.beginTransaction()
                // If creating the unique index fails, the catch returns before
                // setTransactionSuccessful, so endTransaction in finally rolls back the added
                // column as well. For example, adding column email to table users creates an index
                // named users_email_unique.
                try {
                    database.execSQL(alterTableQuery.toString())
                    if (column.unique) {
                        database.execSQL("CREATE UNIQUE INDEX ${tableName}_${column.name}_unique ON $tableName (${column.name})")
                    }
                    database.setTransactionSuccessful()
                } catch (e: SQLiteException) {
                    return "Error: ${e.message}"
                } finally {
                    database.endTransaction()
                }
                return  "Columns added Successfully.."
            }
        }
    }
     fun columnExistsInTable(tableName: String, columnName: String): Boolean {
        val cursor = database.rawQuery("PRAGMA table_info($tableName)", null)
        while (cursor.moveToNext()) {
            val existingColumnName = cursor.getString(cursor.getColumnIndex("name"))
            if (existingColumnName == columnName) {
                cursor.close()
                return true
            }
        }
        cursor.close()
        return false
    }

    /**
     * The join text is passed as the table argument of query, which places it after FROM, giving
     * for example SELECT a.x, b.y FROM a INNER JOIN b ON a.id = b.aid WHERE ... ORDER BY .... The
     * selectionArgs fill the ? marks in selection, and the rows are only logged, never returned.
     */
    @SuppressLint("Range")
    fun queryDataAndJoinTables(
        tableOne: String,
        tabletwo: String,
        columns: Array<String>,
        joinCondition: String,
        selection: String,
        selectionArgs: Array<String>,
        sortOrder: String
    ) {
        // Constructing the JOIN query
        val query = "$tableOne INNER JOIN $tabletwo ON $joinCondition"

        // Querying the database
        val cursor = database.query(query, columns, selection, selectionArgs, null, null, sortOrder)

        // Processing the result
        cursor?.apply {
            while (moveToNext()) {
                // Cells are read by position, so columns needs at least two entries, and their
                // order decides which values are logged.
                val column1Data = getString(0) // Accessing the first column of the result set
                val column2Data = getString(1) // Accessing the second column of the result set
                Log.d("Query Result", "Column1: $column1Data, Column3: $column2Data")
            }
            close()
        }
    }

    // Function to insert data into a table
    fun insertDataIntoTable(tableName: String?, dataList: List<ContentValues>):String {
        // All rows share one transaction. A constraint failure on any row returns early and skips
        // setTransactionSuccessful, so endTransaction rolls back every row inserted before it.
        // Other exceptions propagate after the same rollback, and an empty list commits nothing
        // but still reports success.
        Log.d(TAG, "insertDataIntoTable: $dataList")
        database.beginTransaction()
        try {
            dataList.forEach { values ->
                val queryBuilder = StringBuilder()

                // Construct the query dynamically
                queryBuilder.append("INSERT INTO $tableName (")
                // The column list and the value list come from two passes over the same unmodified
                // set, so the nth column lines up with the nth value.
                val valueSet = values.valueSet()
                val columnIterator = valueSet.iterator()
                while (columnIterator.hasNext()) {
                    val column = columnIterator.next().key
                    queryBuilder.append(column)
                    if (columnIterator.hasNext()) {
                        queryBuilder.append(", ")
                    }
                }
                queryBuilder.append(") VALUES (")

                // Byte arrays are not written into the SQL text. Each one gets a ? placeholder and
                // is queued here, and execSQL binds them in placeholder order. Numbers and other
                // values go in through toString(). For {name="O'Neil", age=30, photo=bytes} this
                // builds (name, age, photo) VALUES ('O''Neil', 30, ?) with one bound blob, and the
                // column order follows the set.
                val blobs = mutableListOf<ByteArray>()

                val valueIterator = valueSet.iterator()
                while (valueIterator.hasNext()) {
                    val value = valueIterator.next().value
                    when {
                        value == null -> queryBuilder.append("NULL")
                        // Escape quotes so the text stays a single SQL literal
                        value is String -> queryBuilder.append("'${value.replace("'", "''")}'")
                        value is ByteArray -> { queryBuilder.append("?"); blobs.add(value) }
                        else -> queryBuilder.append(value)
                    }
                    if (valueIterator.hasNext()) {
                        queryBuilder.append(", ")
                    }
                }
                queryBuilder.append(")")

                // Execute the query
                try {
                    database.execSQL(queryBuilder.toString(), blobs.toTypedArray())
                } catch (e: SQLiteConstraintException) {
                    // SQLite constraint messages begin with the constraint kind, such as "UNIQUE
                    // constraint failed: t.c", so that prefix is mapped to a plainer message. Any
                    // other message is returned raw.
                    return  if (e.message.orEmpty().startsWith("UNIQUE")) "Column value must be unique" else "Error: ${e.message}"
                }
            }
            database.setTransactionSuccessful()
            return  "Data inserted successfully"
        } finally {
            database.endTransaction()
        }

    }

    /**
     * An empty string leaves out its clause, and an empty column array selects *. Columns [dept,
     * COUNT(*)] with where salary > 100, group by dept and having COUNT(*) > 2 give SELECT dept,
     * COUNT(*) FROM t WHERE salary > 100 GROUP BY dept HAVING COUNT(*) > 2.
     */
    @SuppressLint("Range")
    fun WhereHavingClause(
        tableName: String,
        columnsForOperation: Array<String>,  // Columns to select
        whereClause: String,  // WHERE clause
        groupByClause: String,  // GROUP BY clause
        havingClause: String  // HAVING clause
    ): List<Map<String, String>> {
        val result = mutableListOf<MutableMap<String, String>>()

        // Construct the SQL query
        val queryBuilder = StringBuilder()
        queryBuilder.append("SELECT ")

        if (columnsForOperation.isNotEmpty()) {
            for (i in columnsForOperation.indices) {
                queryBuilder.append(columnsForOperation[i])
                if (i < columnsForOperation.size - 1) {
                    queryBuilder.append(", ")
                }
            }
        } else {
            queryBuilder.append("*")
        }

        queryBuilder.append(" FROM ").append(tableName)

        if (whereClause.isNotEmpty()) {
            queryBuilder.append(" WHERE ").append(whereClause)
        }

        if (groupByClause.isNotEmpty()) {
            queryBuilder.append(" GROUP BY ").append(groupByClause)
        }

        if (havingClause.isNotEmpty()) {
            queryBuilder.append(" HAVING ").append(havingClause)
        }

        val query = queryBuilder.toString()
        Log.d(TAG, "WhereClauseQuery: $query")
        // Execute the query and process the result set
        val cursor = database.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            // Each row becomes a map from result column name to its text, and SQL NULL becomes an
            // empty string. Result columns with the same name share a single key, and a query with
            // no rows returns an empty list.
            val columnNames = cursor.columnNames
            do {
                val rowData = mutableMapOf<String, String>()
                for (columnName in columnNames) {
                    val columnValue = cursor.getString(cursor.getColumnIndex(columnName)) ?: ""
                    rowData[columnName] = columnValue
                }
                result.add(rowData)
            } while (cursor.moveToNext())
        }

        cursor.close()

        return result
    }

    /**
     * DELETE with no WHERE clause removes every row but keeps the table and its schema. Errors
     * from execSQL propagate, so the success text is reached only when the statement ran.
     */
    fun truncateTable(tableName: String): String {
        // Check if the database is initialized
        if (database != null) {
            // SQL query to truncate the table
            val truncateQuery = "DELETE FROM $tableName"

            // Execute the truncate query
            database.execSQL(truncateQuery)
        }
        return  "Truncate operation performed successfully.."
    }


    // Function to execute static SQL query and return each row as a comma-separated String
    fun executeStaticQuery(query: String?): List<String>? {
        // Each row is joined with commas in column order, and a NULL cell is concatenated as the
        // text null, so the row (1, 'a', NULL) gives 1,a,null. Any exception is caught and added
        // as an Error entry after the rows already collected, so a list is returned in every case.
        val resultList = mutableListOf<String>() // List to store query results

        if (database != null) {
            var cursor: Cursor? = null
            try {
                cursor = database.rawQuery(query, null)

                if (cursor.moveToFirst()) {
                    val columnCount = cursor.columnCount

                    do {
                        var row = ""
                        for (i in 0 until columnCount) {
                            row += cursor.getString(i)
                            if (i < columnCount - 1) {
                                row += ","
                            }
                        }
                        resultList.add(row) // Add row to the result list
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                cursor?.close()
                resultList.add("Error: ${e.message}") // Add error message to the result list
            }
        } else {
            resultList.add("Database not initialized") // Add error message to the result list
        }

        return resultList
    }

    /**
     * Returns the cursor still open, and the caller must read and close it. A failing query is
     * logged and yields null.
     */
    fun executeStaticQueryForCursor(query: String?): Cursor? {
        var cursor: Cursor? = null
        if (database != null) {
            try {
                cursor = database.rawQuery(query, null)
            } catch (e: Exception) {
                Log.e(TAG, "executeStaticQueryForCursor: ${e.message}", e)
            }
        }

        return cursor
    }

    /**
     * COUNT(*) returns exactly one row, so the moveToFirst check only guards the read, and true
     * means zero rows. A missing table makes rawQuery throw, and that exception reaches the
     * caller.
     */
    fun isTableEmpty(tableName: String): Boolean {
        val query = "SELECT COUNT(*) FROM $tableName"
        val cursor = database.rawQuery(query, null)
        var rowCount = 0
        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(0)
        }
        cursor.close()
        return rowCount == 0
    }
}
