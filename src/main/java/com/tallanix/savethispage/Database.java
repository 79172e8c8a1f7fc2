/*
 * Stores saved pages as rows of the savedpages table, each with an id, name, URL and the time it
 * was added. Each method opens a connection through the shared DatabaseOpenHandler instead of
 * keeping one open. Failures are caught rather than thrown; most methods put the message in
 * lasterror and return -1, false or null.
 */
package com.tallanix.savethispage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Database {
	DatabaseOpenHandler dbOpenHandler;
	/**
	 * Never cleared on success, so it can describe an earlier call.
	 */
	public String lasterror = "";

	Database(Context context) {
		dbOpenHandler = new DatabaseOpenHandler(context);

	}

	public int addPage(String pagename, String pageurl) {
		int pageid;
		try {
			// Ids are one above the current maximum, which is read on a separate connection before
			// the insert; a failed read gives 0, so the id becomes 1.
			pageid = this.getMaxPageID() + 1;

			SQLiteDatabase db = dbOpenHandler.getWritableDatabase();

			// lastsync is the current time in milliseconds since the epoch, later shown as the
			// download date.
			String sql = "INSERT INTO savedpages (pageid, pagename, pageurl, lastsync) VALUES ("
					+ Integer.toString(pageid)
					+ ", "
					+ DatabaseUtils.sqlEscapeString(pagename)
					+ ","
					+ DatabaseUtils.sqlEscapeString(pageurl)
					+ ", "
					+ Long.toString((new Date()).getTime()) + ")";

			db.execSQL(sql);
			db.close();

		} catch (Exception e) {
			lasterror = e.getMessage();
			pageid = -1;
		}
		return pageid;
	}

	public boolean deletePage(int pageid) {
		boolean blnOutput;
		try {
			SQLiteDatabase db = dbOpenHandler.getWritableDatabase();

			// An id with no row, such as -1, deletes nothing and still returns true.
			String sql = "DELETE FROM savedpages WHERE pageid="
					+ Integer.toString(pageid);

			db.execSQL(sql);
			db.close();

			blnOutput = true;

		} catch (Exception e) {
			lasterror = e.getMessage();
			blnOutput = false;
		}
		return blnOutput;
	}

	public boolean renamePage(int pageid, String newname) {
		boolean blnOutput;
		try {
			SQLiteDatabase db = dbOpenHandler.getWritableDatabase();

			String sql = "UPDATE savedpages SET pagename="
					+ DatabaseUtils.sqlEscapeString(newname)
					+ " WHERE pageid=" + Integer.toString(pageid);

			db.execSQL(sql);
			db.close();

			blnOutput = true;

		} catch (Exception e) {
			lasterror = e.getMessage();
			blnOutput = false;
		}
		return blnOutput;
	}

	public int getMaxPageID() {
		int pageid;
		try {

			SQLiteDatabase db = dbOpenHandler.getReadableDatabase();

			// MAX returns one row even on an empty table, so moveToFirst finds a row.
			Cursor cur = db.rawQuery("SELECT MAX(pageid) FROM savedpages", null);
			cur.moveToFirst();
			pageid = cur.getInt(0);

			cur.close();
			db.close();
		} catch (Exception e) {
			pageid = 0;
		}

		return pageid;
	}

	public boolean reset() {
		boolean blnOutput;
		SQLiteDatabase db = null;
		try {
			db = dbOpenHandler.getWritableDatabase();

			// Dropping and re-creating empties the table; if the drop fails, nothing is re-created
			// and false is returned.
			db.execSQL("DROP TABLE savedpages");

			dbOpenHandler.CreateTables(db);
			db.close();

			blnOutput = true;
		} catch (Exception e) {
			lasterror = e.getMessage();
			if (db != null) db.close();
			blnOutput = false;
		}
		return blnOutput;
	}

	public List<SavedPage> getPageList() {
		List<SavedPage> output;
		SQLiteDatabase db;
		Cursor cur;
		SavedPage pg;

		try {
			output = new ArrayList<SavedPage>();

			db = dbOpenHandler.getReadableDatabase();

			cur = db
					.rawQuery(
							"SELECT pageid, pageurl, pagename, lastsync FROM savedpages",
							null);

			cur.moveToFirst();
		} catch (Exception e) {
			lasterror = e.getMessage();
			return null;
		}

		// On an empty table moveToFirst finds no row and the first getInt throws; the swallowed
		// exception leaves an empty list, not null. A failure midway keeps the rows already read.
		try {
			do {
				pg = new SavedPage();
				pg.pageid = cur.getInt(0);
				pg.pageurl = cur.getString(1);
				pg.pagename = cur.getString(2);
				pg.lastsync = cur.getLong(3);
				output.add(pg);
			} while (cur.moveToNext());

		} catch (Exception e) {

		}
		cur.close();
		db.close();

		return output;
	}
}
