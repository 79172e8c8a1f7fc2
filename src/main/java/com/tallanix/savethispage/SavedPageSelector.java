/*
 * Main screen: lists the saved pages read from Database, opens a page's downloaded copy in
 * SavedPageViewer or its live URL in a browser, and renames or deletes pages through a context
 * menu. The list is rebuilt from the database whenever the activity resumes, so pages added by
 * GetPageService appear on return. Clicks and menu choices first set selectedpage, which
 * displayPage, displayPageOnline and the rename dialog then read.
 */
package com.tallanix.savethispage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class SavedPageSelector extends Activity {
	ListView listview;
	SavedPageAdapter savedpageadapter;
	/**
	 * Same list object the adapter shows; changes to it need notifyDataSetChanged.
	 */
	List<SavedPage> savedpages;
	Database database;

	/**
	 * Page the last click or context menu acted on; null until one is chosen.
	 */
	SavedPage selectedpage;

	static final int DIALOG_RENAME_PAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onResume runs after onCreate and calls refreshList again, so the list is built twice at
		// startup.
		refreshList();

		FileManager fm = new FileManager();
		if (fm.hasExternalMedia() == false) {
			Toast.makeText(
					this,
					"Warning: No external storage detected.  You will not be able to view or save pages.  Please check your SD or memory card.",
					Toast.LENGTH_LONG).show();

		}

	}

	private void refreshList() {
		try {
			database = new Database(this);
			savedpages = database.getPageList();
		} catch (Exception e) {
			Toast.makeText(this,
					"Failed to connect to local database.  " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		// A list that could not be read shows as empty. The mainempty layout has no list view, so the
		// adapter and click listener are only set up in the other branch.
		if (savedpages == null || savedpages.size() == 0) {
			setContentView(R.layout.mainempty);
		} else {

			setContentView(R.layout.main);

			listview = (ListView) findViewById(R.id.listviewSavedPages);
			try {
				savedpageadapter = new SavedPageAdapter(savedpages, this);
				listview.setAdapter(savedpageadapter);
				listview.setTextFilterEnabled(true);
				registerForContextMenu(listview);
			} catch (Exception e) {
				Toast.makeText(
						this,
						"Failed to populate saved pages list.  "
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			}

			// Tapping a row opens its offline copy, the same as the View menu item.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectedpage = savedpageadapter.getItem(position);
					displayPage();

				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 1, Menu.NONE,
				"Find out about Offline Web Reader").setIcon(
				R.drawable.ic_menu_favorite);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1:
			showUpgrade();
			break;
		}
		// Returns true for any item, so unmatched ones are still reported as handled.
		return true;
	}

	private void showUpgrade() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=com.tallanix.offlinewebreader"));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Sorry - could not show the Android Market.  Please search the Android Market for Offline Web Reader instead.",
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pageitemmenu, menu);
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Failed to display context menu.  " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// info.position matches the index in savedpages because the adapter reads that list
			// directly.
			selectedpage = savedpageadapter.getItem(info.position);

			switch (item.getItemId()) {
			case R.id.itemView:
				displayPage();
				return true;
			case R.id.itemViewOnline:
				displayPageOnline();
				return true;
			case R.id.itemRename:
				showDialog(DIALOG_RENAME_PAGE);
				return true;
			case R.id.itemDelete:
				Database db = new Database(this);
				// The row, the list entry and the cached files are removed in that order, so the
				// row vanishes even if clearing the cache fails; with storage missing, cachedir is
				// null and resetCache just returns false.
				db.deletePage(selectedpage.pageid);
				savedpages.remove(selectedpage);
				savedpageadapter.notifyDataSetChanged();

				FileManager fm = new FileManager();
				File cachedir = fm.getCacheDirectory(selectedpage.pageid);
				this.resetCache(cachedir);

				return true;
			default:
				return super.onContextItemSelected(item);
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Failed to carry out the selected action.  "
							+ e.getMessage(), Toast.LENGTH_LONG).show();
		}
		// Reached only after an exception, since every case above returns.
		return false;
	}

	public void displayPageOnline() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// If no app can open the URL, the exception is caught by onContextItemSelected, which
		// shows a toast.
		i.setData(Uri.parse(selectedpage.pageurl));
		startActivity(i);
	}

	public void displayPage() {
		try {

			FileManager fm = new FileManager();
			File cachedir = fm.getCacheDirectory(selectedpage.pageid);

			// The viewer is started at 1.html in the page's cache folder, passed as a file URI
			// under starturl.
			File startfile = new File(cachedir, "1.html");

			if (startfile.exists()) {
				Intent intent = new Intent(this, SavedPageViewer.class);
				intent.putExtra("starturl", startfile.toURI().toString());
				startActivity(intent);
			} else if (startfile.exists() == false) {
				Toast.makeText(
						this,
						"The selected page is not available offline. It might not have finished downloading, or the download might have failed",
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			Toast.makeText(this, "Could not launch the offline browser.",
					Toast.LENGTH_LONG).show();
		}
	}

	// Deletes the plain files of a page's cache folder and its "objects" subfolder
	private boolean resetCache(File outputdir) {
		boolean blnOutput;
		try {

			// A missing folder is created so listFiles returns an array instead of null.
			if (outputdir.exists() == false) {
				outputdir.mkdirs();
			}

			File[] cachefiles = outputdir.listFiles();

			for (File cachefile : cachefiles) {
				if (cachefile.isDirectory() == false) {
					cachefile.delete();
				}
			}

			// Only this one subfolder is cleared; folders inside it, and any other subfolders, are
			// left.
			File cachedir = new File(outputdir, "objects/");

			if (cachedir.exists()) {
				cachefiles = cachedir.listFiles();

				for (File cachefile : cachefiles) {
					if (cachefile.isDirectory() == false) {
						cachefile.delete();
					}
				}
			} else {
				cachedir.mkdirs();
			}

			blnOutput = true;
		} catch (Exception e) {
			blnOutput = false;
		}
		return blnOutput;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			switch (id) {
			case DIALOG_RENAME_PAGE:
				builder.setTitle("Rename Page");
				// Not cancelable, so the dialog closes only through its OK or Cancel buttons.
				builder.setCancelable(false);

				final EditText textName = new EditText(this);
				// Starts with the name of selectedpage at the time the dialog is built.
				textName.setText(selectedpage.pagename);

				builder.setView(textName);

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {

									String newname = textName.getText()
											.toString();
									Database db = new Database(
											SavedPageSelector.this);
									db.renamePage(selectedpage.pageid, newname);
									// selectedpage is the same object held in savedpages, so
									// updating its name here and notifying the adapter shows the
									// new name without reloading.
									selectedpage.pagename = newname;
									savedpageadapter.notifyDataSetChanged();

								} catch (Exception e) {
									Toast.makeText(SavedPageSelector.this,
											"An error occurred while saving the new page name.",
											Toast.LENGTH_LONG).show();

								}

								// removeDialog discards the built dialog so the next rename builds
								// a new one with the then-selected page's name; otherwise
								// showDialog would reuse this one.
								removeDialog(DIALOG_RENAME_PAGE);
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								removeDialog(DIALOG_RENAME_PAGE);
							}
						});
				dialog = builder.create();
				break;
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Failed to display dialog box.  " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		return dialog;

	}

}
