/*
 * Opens the app's SQLite database, named after the package at version 1, and creates the
 * savedpages table on first open; CreateTables is also called by Database.reset after the table is
 * dropped.
 */
package com.tallanix.savethispage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHandler extends SQLiteOpenHelper {

	private static final String PACKAGE_NAME = "com.tallanix.savethispage";
	private static final int DATABASE_VERSION = 1;
	public String lasterror = "";

	// Constructor
	DatabaseOpenHandler(Context context) {
		super(context, PACKAGE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateTables(db);
	}

	public boolean CreateTables(SQLiteDatabase db) {
		boolean blnOutput;
		try {
			db.execSQL("CREATE TABLE savedpages (pageid INT, pagename TEXT, pageurl TEXT, lastsync INT);");
			blnOutput = true;
		} catch (Exception e) {
			lasterror = e.getMessage();
			blnOutput = false;
		}
		return blnOutput;
	}

	/**
	 * With the version fixed at 1, no upgrade steps run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
