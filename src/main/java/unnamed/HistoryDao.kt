/*
 * Reads and writes history rows through DownloadDatabaseHelper, opening a new helper and database
 * for each call and closing it afterwards. insertHistory adds one row, storing the History's icon
 * in the IMAGE column. allHistory reads every row back in reverse of the cursor's order, and
 * clearHistory deletes all rows while keeping the table.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import com.elvatra.downloader.entities.History

class HistoryDao(private val context: Context) {

    fun insertHistory(history: History) {
        with(DownloadDatabaseHelper(context).writableDatabase) {
            val values = ContentValues().apply {
                put(DownloadDatabaseHelper.TB_HISTORY_TITLE, history.title)
                put(DownloadDatabaseHelper.TB_HISTORY_IMAGE, history.icon)
                put(DownloadDatabaseHelper.TB_HISTORY_LINK, history.link)
                put(DownloadDatabaseHelper.TB_HISTORY_HOST, history.host)
            }
            // The insert result is not checked, so a failed insert passes silently and the
            // database is closed either way.
            insert(DownloadDatabaseHelper.TABLE_NAME, null, values)
            close()
        }
    }

    /**
     * Each read builds a new list. An empty table makes moveToFirst return false, which gives an
     * empty list.
     */
    val allHistory: ArrayList<History> get() {
        val db = DownloadDatabaseHelper(context).writableDatabase
        val list = arrayListOf<History>()
        val cursor = db.rawQuery("SELECT * FROM HISTORY", null)

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Columns are looked up by name, so their order in the table does not matter to
                // this mapping.
                val title = cursor.getString(cursor.getColumnIndex(DownloadDatabaseHelper.TB_HISTORY_TITLE))
                val image = cursor.getString(cursor.getColumnIndex(DownloadDatabaseHelper.TB_HISTORY_IMAGE))
                val link = cursor.getString(cursor.getColumnIndex(DownloadDatabaseHelper.TB_HISTORY_LINK))
                val host = cursor.getString(cursor.getColumnIndex(DownloadDatabaseHelper.TB_HISTORY_HOST))

                val historyItem = History(title, image, link, host)
                list.add(historyItem)
                cursor.moveToNext()
            }
        }
        cursor.close()
        db.close()

        // Reverses the order the cursor returned, so with rows read oldest first the newest comes
        // first.
        list.reverse()
        return list
    }

    /**
     * use closes the database once the DELETE has run, leaving the HISTORY table in place for
     * later inserts.
     */
    fun clearHistory() = DownloadDatabaseHelper(context).writableDatabase.use { it.execSQL("DELETE FROM ${DownloadDatabaseHelper.TABLE_NAME}") }
}
