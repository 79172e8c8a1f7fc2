/*
 * Tests SavedPageSelector, the list of saved pages, through Robolectric. startWithTwoPages adds
 * rows through Database before it builds the activity. Rows are rendered by populating the
 * ListView shadow, and context-menu actions are chosen from the AlertDialog that Robolectric shows
 * for a long press. The tests cover the empty screen without a list view, opening a cached 1.html
 * in SavedPageViewer, opening the page online, rename, delete along with its files, and the
 * options-menu store link.
 */
package com.tallanix.savethispage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedPageSelectorTest {
	private Database database;
	private SavedPageSelector selector;

	@Before
	public void mountStorage() {
		// Each test reports external storage as mounted, so FileManager's cache paths can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		database = new Database(RuntimeEnvironment.getApplication());
	}

	private void startWithTwoPages() {
		database.addPage("First page", "http://127.0.0.1/first.html");
		database.addPage("Second page", "http://127.0.0.1/second.html");
		// setup() takes the activity through create, start, resume and visible, so its layout is
		// in place.
		selector = Robolectric.buildActivity(SavedPageSelector.class).setup().get();
	}

	private ListView list() {
		ListView listview = (ListView) selector.findViewById(R.id.listviewSavedPages);
		// Without populateItems the ListView has no child views, and getChildAt would return null.
		shadowOf(listview).populateItems();
		return listview;
	}

	private String rowText(int position, int textid) {
		return ((TextView) list().getChildAt(position).findViewById(textid)).getText().toString();
	}

	/** Long-presses a row and picks a context-menu item by its title, as a user would. */
	private void chooseFromContextMenu(int position, String title) {
		ListView listview = list();
		// Robolectric shows the context menu as an AlertDialog; it is fetched on the next line.
		assertTrue(listview.showContextMenuForChild(listview.getChildAt(position)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu.getListView()).clickFirstItemContainingText(title);
		// Idling runs the work the menu click posted before the test checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File cacheFile(SavedPage page, String name) throws Exception {
		File file = new File(new FileManager().getCacheDirectory(page.pageid), name);
		// Creates the parent folders and an empty file; only whether the file exists is checked.
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void listShowsEmptyScreenThenSavedPages() {
		selector = Robolectric.buildActivity(SavedPageSelector.class).setup().get();
		// With no pages, the layout shown has no list view.
		assertNull(selector.findViewById(R.id.listviewSavedPages));

		startWithTwoPages();
		assertEquals(2, list().getCount());
		assertEquals("First page", rowText(0, R.id.textViewListTitle));
		assertEquals("Second page", rowText(1, R.id.textViewListTitle));
		String info = rowText(1, R.id.textViewListInfo);
		assertTrue(info, info.startsWith("Downloaded on: "));
		// The row info holds the current year, so the download date is formatted with its year.
		assertTrue(info, info.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
	}

	@Test
	public void unreadableListOpensOnTheEmptyScreen() {
		SQLiteDatabase db = new DatabaseOpenHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Dropping the table makes the list query fail. The selector must still open, on the empty
		// screen.
		db.execSQL("DROP TABLE savedpages");
		db.close();
		selector = Robolectric.buildActivity(SavedPageSelector.class).setup().get();
		assertNull(selector.findViewById(R.id.listviewSavedPages));
	}

	@Test
	public void tappedRowOpensItsSavedFileOrToastsWhenMissing() throws Exception {
		startWithTwoPages();
		// Only the first page gets a cached start file; the second stays missing on purpose.
		File startfile = cacheFile(database.getPageList().get(0), "1.html");

		shadowOf(list()).performItemClick(0);
		Intent viewer = shadowOf(selector).getNextStartedActivity();
		assertEquals(SavedPageViewer.class.getName(), viewer.getComponent().getClassName());
		// starturl is the file URI of the page's 1.html, which SavedPageViewer loads unchanged.
		assertEquals(startfile.toURI().toString(), viewer.getStringExtra("starturl"));
		SavedPageViewer page = Robolectric.buildActivity(SavedPageViewer.class, viewer).setup().get();
		WebView webview = (WebView) page.findViewById(R.id.webview);
		assertEquals(startfile.toURI().toString(), shadowOf(webview).getLastLoadedUrl());

		shadowOf(list()).performItemClick(1);
		// A page with no cached file opens no activity and shows a toast instead.
		assertNull(shadowOf(selector).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The selected page is not available offline."));
	}

	@Test
	public void viewOnlineOpensThePageUrl() {
		startWithTwoPages();
		chooseFromContextMenu(1, "View online");
		Intent intent = shadowOf(selector).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/second.html", intent.getDataString());
	}

	@Test
	public void renameStoresTheNewNameOnOkOnly() {
		startWithTwoPages();
		chooseFromContextMenu(0, "Rename");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// The rename dialog is filled in with the page's current name.
		assertEquals("First page", name.getText().toString());
		name.setText("Not kept");
		// Cancel must leave the stored name as it was.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("First page", database.getPageList().get(0).pagename);

		chooseFromContextMenu(0, "Rename");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		name = (EditText) shadowOf(dialog).getView();
		assertEquals("First page", name.getText().toString());
		name.setText("Renamed page");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Renamed page", database.getPageList().get(0).pagename);
		// After OK, the list row is refreshed as well as the database row.
		assertEquals("Renamed page", rowText(0, R.id.textViewListTitle));
	}

	@Test
	public void deleteRemovesRowListEntryAndCachedFiles() throws Exception {
		startWithTwoPages();
		SavedPage first = database.getPageList().get(0);
		File startfile = cacheFile(first, "1.html");
		// A file under objects/ is removed too, so delete clears nested files in the cache
		// directory, not just 1.html.
		File object = cacheFile(first, "objects/1.png");

		chooseFromContextMenu(0, "Delete");
		List<SavedPage> pages = database.getPageList();
		assertEquals(1, pages.size());
		assertEquals("Second page", pages.get(0).pagename);
		assertEquals(1, list().getCount());
		assertEquals("Second page", rowText(0, R.id.textViewListTitle));
		assertFalse(startfile.exists());
		assertFalse(object.exists());
	}

	@Test
	public void optionsMenuItemOpensTheStoreLink() {
		startWithTwoPages();
		// Clicks the options-menu item whose id is 1.
		assertTrue(shadowOf(selector).clickMenuItem(1));
		Intent intent = shadowOf(selector).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("market://details?id="));
	}
}
