/*
 * Checks that a database opened with SQLiteCursorFactory returns query rows, and that the query
 * text is logged under tag SQL when debug is true but not when it is false.
 */
package util.android.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 16: a database opened with the factory gives cursors, and logs queries when debugging. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteCursorFactoryTest {

    /**
     * Each call makes a fresh in-memory database, so both calls see two rows; id > 0 keeps both
     * rows and ORDER BY id puts Kitchen Live first.
     */
    private static Cursor query(boolean debug) {
        SQLiteDatabase db = SQLiteDatabase.create(new SQLiteCursorFactory(debug));
        db.execSQL("CREATE TABLE show (id INTEGER, title TEXT)");
        db.execSQL("INSERT INTO show VALUES (?, ?)", new Object[]{1, "Kitchen Live"});
        db.execSQL("INSERT INTO show VALUES (?, ?)", new Object[]{2, "Craft Corner"});
        return db.rawQuery("SELECT title FROM show WHERE id > ? ORDER BY id", new String[]{"0"});
    }

    @Test
    public void queriesAnswerWithRowsAndAreLoggedOnlyWhenDebugging() {
        Cursor c = query(true);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Kitchen Live", c.getString(0));
        assertTrue(ShadowLog.getLogsForTag("SQL").get(0).msg.contains("SELECT title FROM show"));

        // Drops the debug run's logs so the empty check below sees only the non-debug query.
        ShadowLog.clear();
        assertEquals(2, query(false).getCount());
        assertTrue(ShadowLog.getLogsForTag("SQL").isEmpty());
    }
}
