/*
 * Saves a shared page in the background: handleStart records the page in the database, then a
 * WebScraperASync task downloads it into the page's cache folder and reports the result with a
 * toast. Page details pass from the start request to the task through the service's fields, which
 * the task copies before it runs. If the download fails, the database row is deleted again, and
 * each finished task calls stopSelf with the start id it copied.
 */
package com.tallanix.savethispage;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.net.URL;

public class GetPageService extends Service {
	private String pageurl = "";
	private String pagename = "";
	private int pageid = -1;
	private int startid = 0;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Platforms that have onStartCommand don't call onStart here, because the override below
	 * doesn't call the base version, so each start request is handled once.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		startid = startId;
		handleStart(intent);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		startid = startId;
		handleStart(intent);
		// The service stops itself once the last started download reports, and is not restarted.
		return Service.START_NOT_STICKY;
	}

	private void handleStart(Intent intent) {
		Database db = new Database(this);

		try {
			pageurl = intent.getStringExtra("pageurl");
			pagename = intent.getStringExtra("pagename");

		} catch (Exception e) {
			return;
		}

		try {
			// A missing URL ends the request silently, before any row is added.
			if (pageurl == null || pagename == null || pageurl.length() == 0) {
				return;
			}

			if (pagename.length() == 0) {
				pagename = "Unnamed Page";
			}

			pageid = db.addPage(pagename, pageurl);

			if (pageid != -1) {
				FileManager fm = new FileManager();
				if (!fm.hasExternalMedia()) {
					Toast.makeText(
							this,
							"Cannot download page - no external media detected.  Have you installed your SD card?",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							this,
							"Your page is being saved - you will be notified when it is complete.",
							Toast.LENGTH_LONG).show();
					// AsyncTask.execute must be called from the main thread, where start requests
					// are delivered.
					new WebScraperASync().execute();
				}
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Failed to download page " + pageurl
							+ "- an error occurred.", Toast.LENGTH_LONG)
					.show();
			db.deletePage(pageid);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class WebScraperASync extends AsyncTask<Void, Integer, Boolean> {
		private String pageurl = "";
		private int pageid = -1;
		private String pagename = "";
		private int startid = 0;

		@Override
		protected void onPreExecute() {
			// Copied on the main thread before the background step, so a later start request that
			// overwrites the service fields doesn't change this download.
			pageurl = GetPageService.this.pageurl;
			pageid = GetPageService.this.pageid;
			pagename = GetPageService.this.pagename;
			startid = GetPageService.this.startid;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;

			try {
				FileManager fm = new FileManager();
				File cachedir = fm.getCacheDirectory(pageid);
				WebScraper ws = new WebScraper();
				b = ws.scrapeSite(cachedir, new URL(pageurl), 1, 1, 10, true,
						false, false);

			} catch (Exception e) {
				b = false;
			}

			return b;
		}

		protected void onProgressUpdate(Integer... progress) {
			// do nothing
		}

		protected void onPostExecute(Boolean answer) {
			if (answer == true) {
				Toast.makeText(GetPageService.this,
						"Page " + pagename + " saved successfully.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						GetPageService.this,
						"Page "
								+ pagename
								+ " could not be saved - please check your internet connection and try again.",
						Toast.LENGTH_LONG).show();
				Database db = new Database(GetPageService.this);
				// Removes the row added in handleStart, so the failed page doesn't stay in the
				// list.
				db.deletePage(pageid);

			}
			stopSelf(startid);
		}
	}

}
