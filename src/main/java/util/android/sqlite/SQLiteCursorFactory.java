/*
 * A SQLiteDatabase cursor factory that can log each query's text at debug level under the tag
 * "SQL". It builds a plain SQLiteCursor, choosing the constructor by platform version.
 */
package util.android.sqlite;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;
import android.util.Log;

import util.android.util.AndroidUtil;

public class SQLiteCursorFactory implements SQLiteDatabase.CursorFactory {

	private boolean debugQueries = false;

	public SQLiteCursorFactory() {
		debugQueries = false;
	}

	public SQLiteCursorFactory(boolean debugQueries) {
		this.debugQueries = debugQueries;
	}

	@SuppressWarnings("deprecation")
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Cursor newCursor(SQLiteDatabase db,
			SQLiteCursorDriver masterQuery, String editTable,
			SQLiteQuery query) {
		if (debugQueries) {
			Log.d("SQL", query.toString());
		}
		// From Honeycomb on, the constructor without the database argument is used. Older versions
		// get the four-argument constructor, which the deprecation suppression covers.
		return AndroidUtil.getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB ? new SQLiteCursor(
				masterQuery, editTable, query) : new SQLiteCursor(db,
				masterQuery, editTable, query);
	}
}
