/*
 * Tests TableCreator against the one SQLite database that DatabaseSingleton opens under
 * Robolectric, checking both the status strings it returns and what actually lands in the
 * database. Tests build tables through the people helper or their own column lists and fill them
 * with row or ContentValues. They read results back through sqlite_master, the creator's own query
 * methods, or the captured log. Failures are expected as returned messages, not thrown exceptions.
 */
package com.calsario.databasemodule

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.calsario.databasemodule.TableCreator.ColumnDetails
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// The singleton keeps one database for the whole run: each test uses tables of its own.
@RunWith(RobolectricTestRunner::class)
class TableCreatorTest {

    /**
     * Every test instance takes the same connection from the singleton, and the !! makes a null
     * database fail at construction.
     */
    private val database: SQLiteDatabase =
        DatabaseSingleton.getInstance(RuntimeEnvironment.getApplication()).getDatabase()!!
    /**
     * The creator wraps that same connection, so rows written through database.execSQL are visible
     * to the creator's queries and the other way round.
     */
    private val creator = TableCreator(database)

    /**
     * Because name is UNIQUE, inserting a repeated name is how tests provoke the "Column value
     * must be unique" result.
     */
    private fun people(table: String) = creator.createMainTableIfNeeded(table, arrayOf(
        ColumnDetails("id", "INTEGER", primaryKey = true, autoIncrement = true),
        ColumnDetails("name", "TEXT", unique = true),
        ColumnDetails("city", "TEXT"),
        ColumnDetails("age", "INTEGER")))

    /**
     * A null city is stored as SQL NULL, which executeStaticQuery renders as "null" and
     * WhereHavingClause as "".
     */
    private fun row(name: String?, city: String?, age: Int) = ContentValues().apply {
        put("name", name); put("city", city); put("age", age)
    }

    /**
     * Returns the CREATE statement as SQLite keeps it, including columns later appended by ALTER
     * TABLE, so assertions check the exact generated DDL.
     */
    private fun storedSql(table: String): String =
        database.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?", arrayOf(table))
            .use { it.moveToFirst(); it.getString(0) }

    @Test
    fun opensOneGeoMasterDatabase() {
        val context = RuntimeEnvironment.getApplication()
        val singleton = DatabaseSingleton.getInstance(context)
        // The same context must give back the cached instance, not a new one.
        assertSame(singleton, DatabaseSingleton.getInstance(context))
        assertTrue(singleton.getDatabase()!!.isOpen)
        // Only the file name is compared, since the directory depends on the test environment.
        assertEquals("GeoMasterDB", java.io.File(singleton.getDatabase()!!.path).name)
    }

    @Test
    fun createsTableWithConstraintsAndMissingReferencedTable() {
        // owner(id) points at a table that does not exist yet.
        val result = creator.createMainTableIfNeeded("item", arrayOf(
            ColumnDetails("id", "INTEGER", primaryKey = true, autoIncrement = true),
            ColumnDetails("code", "TEXT", nullable = false, unique = true),
            ColumnDetails("score", "INTEGER", default = true, defaultValue = 7),
            ColumnDetails("owner", "INTEGER", foreignKey = true, foreignKeyReference = "owner(id)")))
        assertEquals("Table Created Successfully...", result)
        // Clauses appear in the order type, PRIMARY KEY AUTOINCREMENT, NOT NULL, UNIQUE, DEFAULT
        // value, REFERENCES target, with a space before the closing parenthesis.
        assertEquals("CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, " +
            "score INTEGER DEFAULT 7, owner INTEGER REFERENCES owner(id) )", storedSql("item"))
        // The missing referenced table is created with columns id INTEGER, column1 TEXT and
        // column2 INTEGER.
        assertEquals("Column Name: id, Column Type: INTEGER\nColumn Name: column1, Column Type: TEXT\n" +
            "Column Name: column2, Column Type: INTEGER\n", creator.getTableSchema("owner"))

        // A second call on an existing table keeps its columns and rows.
        database.execSQL("INSERT INTO item (code) VALUES (?)", arrayOf("a"))
        creator.createMainTableIfNeeded("item", arrayOf(ColumnDetails("other", "TEXT")))
        assertFalse(creator.columnExistsInTable("item", "other"))
        // The kept row reads 1,a,7,null: the autoincrement gave id 1, score took its DEFAULT 7,
        // and owner stayed NULL.
        assertEquals(listOf("1,a,7,null"), creator.executeStaticQuery("SELECT * FROM item"))
    }

    @Test
    fun describesTable() {
        people("described_people")
        // The schema has one line per column, in declaration order, each ending in a newline.
        assertEquals("Column Name: id, Column Type: INTEGER\nColumn Name: name, Column Type: TEXT\n" +
            "Column Name: city, Column Type: TEXT\nColumn Name: age, Column Type: INTEGER\n",
            creator.getTableSchema("described_people"))
        assertTrue(creator.columnExistsInTable("described_people", "city"))
        assertFalse(creator.columnExistsInTable("described_people", "country"))
        assertTrue(creator.isTableEmpty("described_people"))
        creator.insertDataIntoTable("described_people", listOf(row("Ann", "Oslo", 30)))
        assertFalse(creator.isTableEmpty("described_people"))
    }

    @Test
    fun addsColumnOrRefusesWithMessage() {
        people("altered_people")
        assertEquals("Columns added Successfully..",
            creator.addColumnToTable("altered_people", ColumnDetails("email", "TEXT")))
        assertTrue(creator.columnExistsInTable("altered_people", "email"))
        assertEquals("Table lost_people does not exist",
            creator.addColumnToTable("lost_people", ColumnDetails("email", "TEXT")))
        // An existing column name is refused with a message that names both the column and the
        // table.
        assertEquals("Column city already exists in table altered_people.",
            creator.addColumnToTable("altered_people", ColumnDetails("city", "TEXT")))

        // On a table with rows: UNIQUE, NOT NULL and DEFAULT hold; a PRIMARY KEY is refused.
        creator.insertDataIntoTable("altered_people", listOf(row("Ann", "Oslo", 30)))
        // The UNIQUE column is added even though the table already has a row, and the insert below
        // shows that the uniqueness holds.
        assertEquals("Columns added Successfully..",
            creator.addColumnToTable("altered_people", ColumnDetails("code", "TEXT", unique = true)))
        assertEquals("Columns added Successfully..", creator.addColumnToTable("altered_people",
            ColumnDetails("rank", "INTEGER", nullable = false, default = true, defaultValue = 5)))
        // rank is appended as the last column with NOT NULL DEFAULT 5, and the existing Ann row
        // then reads 5.
        assertTrue(storedSql("altered_people").endsWith("rank INTEGER NOT NULL DEFAULT 5)"))
        assertEquals(listOf("Ann,5"), creator.executeStaticQuery("SELECT name, rank FROM altered_people"))
        // Bob and Cid share code x, so the second row clashes.
        assertEquals("Column value must be unique", creator.insertDataIntoTable("altered_people", listOf(
            ContentValues().apply { put("name", "Bob"); put("code", "x") },
            ContentValues().apply { put("name", "Cid"); put("code", "x") })))
        // A PRIMARY KEY column is refused with a message starting "Error: ", and no column is left
        // behind.
        assertTrue(creator.addColumnToTable("altered_people",
            ColumnDetails("key", "INTEGER", primaryKey = true)).startsWith("Error: "))
        assertFalse(creator.columnExistsInTable("altered_people", "key"))
    }

    @Test
    fun insertsRowsAndRollsBackOnUniqueClash() {
        people("inserted_people")
        // O'Brien contains a quote, so values must reach SQLite without breaking the statement.
        assertEquals("Data inserted successfully", creator.insertDataIntoTable("inserted_people",
            listOf(row("O'Brien", "Cork", 40), row("Ann", null, 30))))
        assertEquals(listOf("O'Brien,Cork,40", "Ann,null,30"),
            creator.executeStaticQuery("SELECT name, city, age FROM inserted_people ORDER BY id"))

        // Bob is valid but Ann repeats, and the count stays at 2, so the batch is kept or dropped
        // as a whole.
        assertEquals("Column value must be unique", creator.insertDataIntoTable("inserted_people",
            listOf(row("Bob", "Rome", 20), row("Ann", "Oslo", 31))))
        assertEquals(listOf("2"), creator.executeStaticQuery("SELECT COUNT(*) FROM inserted_people"))

        // The bytes include zero and a negative value, to check that the blob round-trips byte for
        // byte.
        val bytes = byteArrayOf(0, 39, -1)
        creator.createMainTableIfNeeded("blobs", arrayOf(ColumnDetails("data", "BLOB")))
        creator.insertDataIntoTable("blobs", listOf(ContentValues().apply { put("data", bytes) }))
        database.rawQuery("SELECT data FROM blobs", null)
            .use { it.moveToFirst(); assertArrayEquals(bytes, it.getBlob(0)) }
    }

    @Test
    fun selectsWithWhereGroupByAndHaving() {
        people("grouped_people")
        creator.insertDataIntoTable("grouped_people", listOf(row("Ann", "Oslo", 30), row("Bob", "Oslo", 40),
            row("Cid", "Rome", 50), row("Dan", null, 60)))
        // age < 55 drops Dan, grouping gives Oslo 2 and Rome 1, and HAVING COUNT(*) > 1 keeps only
        // Oslo, with values returned as strings keyed by column label.
        assertEquals(listOf(mapOf("city" to "Oslo", "n" to "2")), creator.WhereHavingClause("grouped_people",
            arrayOf("city", "COUNT(*) AS n"), "age < 55", "city", "COUNT(*) > 1"))
        // An empty column array selects all columns, and empty group and having strings add no
        // clause.
        val all = creator.WhereHavingClause("grouped_people", arrayOf(), "name = 'Dan'", "", "")
        assertEquals(listOf(mapOf("id" to "4", "name" to "Dan", "city" to "", "age" to "60")), all)
    }

    @Test
    fun logsJoinedRows() {
        people("joined_people")
        creator.createMainTableIfNeeded("joined_city", arrayOf(ColumnDetails("city", "TEXT"),
            ColumnDetails("country", "TEXT")))
        creator.insertDataIntoTable("joined_people", listOf(row("Ann", "Oslo", 30), row("Bob", "Rome", 40)))
        creator.insertDataIntoTable("joined_city", listOf(ContentValues().apply {
            put("city", "Oslo"); put("country", "Norway") }))
        // Clearing the log ensures that only this join's output is counted.
        ShadowLog.clear()
        // Ann matches Oslo and so Norway, while Bob's Rome has no joined_city row and is left out;
        // the ? is bound to "20".
        creator.queryDataAndJoinTables("joined_people", "joined_city", arrayOf("name", "country"),
            "joined_people.city = joined_city.city", "age > ?", arrayOf("20"), "name")
        assertEquals(listOf("Column1: Ann, Column3: Norway"),
            ShadowLog.getLogsForTag("Query Result").map { it.msg })
    }

    @Test
    fun runsStaticQueries() {
        people("queried_people")
        creator.insertDataIntoTable("queried_people", listOf(row("Ann", "Oslo", 30), row("Bob", "Rome", 40)))
        assertEquals(listOf("Ann,Oslo", "Bob,Rome"),
            creator.executeStaticQuery("SELECT name, city FROM queried_people ORDER BY id"))
        // A failing query comes back as a one-element list holding "Error: " and SQLite's message.
        val error = creator.executeStaticQuery("SELECT * FROM nowhere")!!
        assertEquals(1, error.size)
        assertTrue(error[0], error[0].startsWith("Error: no such table: nowhere"))

        // The cursor is returned open, so the caller must close it, which use does here.
        val cursor = creator.executeStaticQueryForCursor("SELECT age FROM queried_people ORDER BY id")
        assertNotNull(cursor)
        cursor!!.use { assertTrue(it.moveToLast()); assertEquals(40, it.getInt(0)) }
        // A syntax error gives null here, unlike executeStaticQuery, which returns an error
        // string.
        assertNull(creator.executeStaticQueryForCursor("SELEC age FROM queried_people"))
    }

    @Test
    fun truncatesTable() {
        people("truncated_people")
        creator.insertDataIntoTable("truncated_people", listOf(row("Ann", "Oslo", 30)))
        // After truncation the table still exists and isTableEmpty reports true.
        assertEquals("Truncate operation performed successfully..", creator.truncateTable("truncated_people"))
        assertTrue(creator.isTableEmpty("truncated_people"))
    }
}
