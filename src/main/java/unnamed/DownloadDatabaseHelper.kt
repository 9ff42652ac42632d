/*
 * Creates and upgrades a SQLite database holding one HISTORY table with an autoincrement id and
 * TITLE, IMAGE, LINK and HOST text columns. The public column and table constants let query code
 * use the same strings as the CREATE statement, so renaming a column means changing both the
 * constant and CREATE_TABLE_SQL.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 1 is passed here; raising it makes onUpgrade run on existing installs.
 */
class DownloadDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    companion object {
        private const val DATABASE_NAME = "SQLDownLoad"
        const val TABLE_NAME = "HISTORY"

        const val TB_HISTORY_TITLE = "TITLE"
        const val TB_HISTORY_IMAGE = "IMAGE"
        const val TB_HISTORY_LINK = "LINK"
        const val TB_HISTORY_HOST = "HOST"

        private const val CREATE_TABLE_SQL =
            " CREATE TABLE HISTORY ( " +
                "id INTEGER primary key autoincrement, " +
                "TITLE text, " +
                "IMAGE text, " +
                "LINK text, " +
                "HOST text " +
                ")"

        private const val DROP_TABLE_SQL = "DROP TABLE IF EXISTS HISTORY"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db!!.execSQL(CREATE_TABLE_SQL)
    }

    /**
     * An upgrade drops the table and recreates it empty, so every stored history row is lost on
     * any version bump.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(DROP_TABLE_SQL)
        onCreate(db)
    }
}
