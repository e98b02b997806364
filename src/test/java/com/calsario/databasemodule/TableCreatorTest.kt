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

    private val database: SQLiteDatabase =
        DatabaseSingleton.getInstance(RuntimeEnvironment.getApplication()).getDatabase()!!
    private val creator = TableCreator(database)

    private fun people(table: String) = creator.createMainTableIfNeeded(table, arrayOf(
        ColumnDetails("id", "INTEGER", primaryKey = true, autoIncrement = true),
        ColumnDetails("name", "TEXT", unique = true),
        ColumnDetails("city", "TEXT"),
        ColumnDetails("age", "INTEGER")))

    private fun row(name: String?, city: String?, age: Int) = ContentValues().apply {
        put("name", name); put("city", city); put("age", age)
    }

    private fun storedSql(table: String): String =
        database.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?", arrayOf(table))
            .use { it.moveToFirst(); it.getString(0) }

    @Test
    fun opensOneGeoMasterDatabase() {
        val context = RuntimeEnvironment.getApplication()
        val singleton = DatabaseSingleton.getInstance(context)
        assertSame(singleton, DatabaseSingleton.getInstance(context))
        assertTrue(singleton.getDatabase()!!.isOpen)
        assertEquals("GeoMasterDB", java.io.File(singleton.getDatabase()!!.path).name)
    }

    @Test
    fun createsTableWithConstraintsAndMissingReferencedTable() {
        val result = creator.createMainTableIfNeeded("j2_item", arrayOf(
            ColumnDetails("id", "INTEGER", primaryKey = true, autoIncrement = true),
            ColumnDetails("code", "TEXT", nullable = false, unique = true),
            ColumnDetails("score", "INTEGER", default = true, defaultValue = 7),
            ColumnDetails("owner", "INTEGER", foreignKey = true, foreignKeyReference = "j2_owner(id)")))
        assertEquals("Table Created Successfully...", result)
        assertEquals("CREATE TABLE j2_item (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, " +
            "score INTEGER DEFAULT 7, owner INTEGER REFERENCES j2_owner(id) )", storedSql("j2_item"))
        assertEquals("Column Name: id, Column Type: INTEGER\nColumn Name: column1, Column Type: TEXT\n" +
            "Column Name: column2, Column Type: INTEGER\n", creator.getTableSchema("j2_owner"))

        // A second call on an existing table keeps its columns and rows.
        database.execSQL("INSERT INTO j2_item (code) VALUES (?)", arrayOf("a"))
        creator.createMainTableIfNeeded("j2_item", arrayOf(ColumnDetails("other", "TEXT")))
        assertFalse(creator.columnExistsInTable("j2_item", "other"))
        assertEquals(listOf("1,a,7,null"), creator.executeStaticQuery("SELECT * FROM j2_item"))
    }

    @Test
    fun describesTable() {
        people("j3_people")
        assertEquals("Column Name: id, Column Type: INTEGER\nColumn Name: name, Column Type: TEXT\n" +
            "Column Name: city, Column Type: TEXT\nColumn Name: age, Column Type: INTEGER\n",
            creator.getTableSchema("j3_people"))
        assertTrue(creator.columnExistsInTable("j3_people", "city"))
        assertFalse(creator.columnExistsInTable("j3_people", "country"))
        assertTrue(creator.isTableEmpty("j3_people"))
        creator.insertDataIntoTable("j3_people", listOf(row("Ann", "Oslo", 30)))
        assertFalse(creator.isTableEmpty("j3_people"))
    }

    @Test
    fun addsColumnOrRefusesWithMessage() {
        people("j4_people")
        assertEquals("Columns added Successfully..",
            creator.addColumnToTable("j4_people", ColumnDetails("email", "TEXT")))
        assertTrue(creator.columnExistsInTable("j4_people", "email"))
        assertEquals("Table j4_missing does not exist",
            creator.addColumnToTable("j4_missing", ColumnDetails("email", "TEXT")))
        assertEquals("Column city already exists in table j4_people.",
            creator.addColumnToTable("j4_people", ColumnDetails("city", "TEXT")))

        // On a table with rows: UNIQUE, NOT NULL and DEFAULT hold; a PRIMARY KEY is refused.
        creator.insertDataIntoTable("j4_people", listOf(row("Ann", "Oslo", 30)))
        assertEquals("Columns added Successfully..",
            creator.addColumnToTable("j4_people", ColumnDetails("code", "TEXT", unique = true)))
        assertEquals("Columns added Successfully..", creator.addColumnToTable("j4_people",
            ColumnDetails("rank", "INTEGER", nullable = false, default = true, defaultValue = 5)))
        assertTrue(storedSql("j4_people").endsWith("rank INTEGER NOT NULL DEFAULT 5)"))
        assertEquals(listOf("Ann,5"), creator.executeStaticQuery("SELECT name, rank FROM j4_people"))
        assertEquals("Column value must be unique", creator.insertDataIntoTable("j4_people", listOf(
            ContentValues().apply { put("name", "Bob"); put("code", "x") },
            ContentValues().apply { put("name", "Cid"); put("code", "x") })))
        assertTrue(creator.addColumnToTable("j4_people",
            ColumnDetails("key", "INTEGER", primaryKey = true)).startsWith("Error: "))
        assertFalse(creator.columnExistsInTable("j4_people", "key"))
    }

    @Test
    fun insertsRowsAndRollsBackOnUniqueClash() {
        people("j5_people")
        assertEquals("Data inserted successfully", creator.insertDataIntoTable("j5_people",
            listOf(row("O'Brien", "Cork", 40), row("Ann", null, 30))))
        assertEquals(listOf("O'Brien,Cork,40", "Ann,null,30"),
            creator.executeStaticQuery("SELECT name, city, age FROM j5_people ORDER BY id"))

        assertEquals("Column value must be unique", creator.insertDataIntoTable("j5_people",
            listOf(row("Bob", "Rome", 20), row("Ann", "Oslo", 31))))
        assertEquals(listOf("2"), creator.executeStaticQuery("SELECT COUNT(*) FROM j5_people"))

        val bytes = byteArrayOf(0, 39, -1)
        creator.createMainTableIfNeeded("j5_blob", arrayOf(ColumnDetails("data", "BLOB")))
        creator.insertDataIntoTable("j5_blob", listOf(ContentValues().apply { put("data", bytes) }))
        database.rawQuery("SELECT data FROM j5_blob", null)
            .use { it.moveToFirst(); assertArrayEquals(bytes, it.getBlob(0)) }
    }

    @Test
    fun selectsWithWhereGroupByAndHaving() {
        people("j6_people")
        creator.insertDataIntoTable("j6_people", listOf(row("Ann", "Oslo", 30), row("Bob", "Oslo", 40),
            row("Cid", "Rome", 50), row("Dan", null, 60)))
        assertEquals(listOf(mapOf("city" to "Oslo", "n" to "2")), creator.WhereHavingClause("j6_people",
            arrayOf("city", "COUNT(*) AS n"), "age < 55", "city", "COUNT(*) > 1"))
        val all = creator.WhereHavingClause("j6_people", arrayOf(), "name = 'Dan'", "", "")
        assertEquals(listOf(mapOf("id" to "4", "name" to "Dan", "city" to "", "age" to "60")), all)
    }

    @Test
    fun logsJoinedRows() {
        people("j7_people")
        creator.createMainTableIfNeeded("j7_city", arrayOf(ColumnDetails("city", "TEXT"),
            ColumnDetails("country", "TEXT")))
        creator.insertDataIntoTable("j7_people", listOf(row("Ann", "Oslo", 30), row("Bob", "Rome", 40)))
        creator.insertDataIntoTable("j7_city", listOf(ContentValues().apply {
            put("city", "Oslo"); put("country", "Norway") }))
        ShadowLog.clear()
        creator.queryDataAndJoinTables("j7_people", "j7_city", arrayOf("name", "country"),
            "j7_people.city = j7_city.city", "age > ?", arrayOf("20"), "name")
        assertEquals(listOf("Column1: Ann, Column3: Norway"),
            ShadowLog.getLogsForTag("Query Result").map { it.msg })
    }

    @Test
    fun runsStaticQueries() {
        people("j8_people")
        creator.insertDataIntoTable("j8_people", listOf(row("Ann", "Oslo", 30), row("Bob", "Rome", 40)))
        assertEquals(listOf("Ann,Oslo", "Bob,Rome"),
            creator.executeStaticQuery("SELECT name, city FROM j8_people ORDER BY id"))
        val error = creator.executeStaticQuery("SELECT * FROM j8_nowhere")!!
        assertEquals(1, error.size)
        assertTrue(error[0], error[0].startsWith("Error: no such table: j8_nowhere"))

        val cursor = creator.executeStaticQueryForCursor("SELECT age FROM j8_people ORDER BY id")
        assertNotNull(cursor)
        cursor!!.use { assertTrue(it.moveToLast()); assertEquals(40, it.getInt(0)) }
        assertNull(creator.executeStaticQueryForCursor("SELEC age FROM j8_people"))
    }

    @Test
    fun truncatesTable() {
        people("j9_people")
        creator.insertDataIntoTable("j9_people", listOf(row("Ann", "Oslo", 30)))
        assertEquals("Truncate operation performed successfully..", creator.truncateTable("j9_people"))
        assertTrue(creator.isTableEmpty("j9_people"))
    }
}
