/*
 * Runs the share-to-save flow end to end under Robolectric against a local JDK HttpServer. Each
 * test registers fixed responses with serve, hands a URL and name to GetPage through share, starts
 * the GetPageService that GetPage asked for, and polls toasts until the download reports. Results
 * are checked in Database rows and in files under FileManager's per-page cache directory.
 * startServer must run first, because site carries the port the server bound. External storage is
 * reported mounted unless a test changes it.
 */
package com.tallanix.savethispage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetPageTest {
	private HttpServer server;
	private String site;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, so parallel runs do not clash. Backlog 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		// The trailing slash lets tests build URLs as site plus a relative path.
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(String path, String contenttype, byte[] body) {
		// A context matches by path prefix, and any path with no context gets a 404 from
		// HttpServer; the missing.html test relies on that.
		server.createContext("/" + path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contenttype);
			// Sends a fixed Content-Length equal to the body size.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Shares url and name to GetPage and runs the service it starts; false when none starts. */
	private boolean share(String url, String name) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, url).putExtra(Intent.EXTRA_SUBJECT, name);
		// Only create() is run; the isFinishing check shows GetPage ends inside onCreate whether
		// or not it starts a download.
		GetPage getpage = Robolectric.buildActivity(GetPage.class, send).create().get();
		assertTrue(getpage.isFinishing());
		Intent started = shadowOf(getpage).getNextStartedService();
		if (started == null) {
			return false;
		}
		// Robolectric records started services without running them, so the test builds the
		// service from the recorded intent. It uses flags 0 and start id 1.
		Robolectric.buildService(GetPageService.class, started).create().startCommand(0, 1);
		return true;
	}

	/** Waits for the background download to report; its toasts begin with "Page ". */
	private String awaitResultToast() throws Exception {
		// Allows up to 500 polls of 20 ms each, about 10 seconds. Idling the main looper runs the
		// toasts the background work has posted.
		for (int i = 0; i < 500 && !ShadowToast.getTextOfLatestToast().startsWith("Page "); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private List<SavedPage> pages() {
		// A new Database is made on every call, so each read shows the rows as they are now.
		return new Database(RuntimeEnvironment.getApplication()).getPageList();
	}

	private File savedFile(int pageid, String name) {
		// Saved files sit under the page's cache directory, with names such as "1.html" or
		// "objects/1.css".
		return new File(new FileManager().getCacheDirectory(pageid), name);
	}

	@Test
	public void sharedPageIsSavedWithItsObjects() throws Exception {
		byte[] image = {1, 2, 3, 4};
		// The fixture has a relative stylesheet, an ordinary link and an image with an absolute
		// path and a query string.
		serve("page.html", "text/html", ("<html><head><link rel=\"stylesheet\" href=\"style.css\"></head>"
				+ "<body><a href=\"next.html\">Next</a><img src=\"/img/logo.png?v=2\"></body></html>")
				.getBytes(StandardCharsets.UTF_8));
		serve("style.css", "text/css", "body {}".getBytes(StandardCharsets.UTF_8));
		serve("img/logo.png", "image/png", image);

		assertTrue(share(site + "page.html", "Test page"));
		assertEquals("Your page is being saved - you will be notified when it is complete.",
				ShadowToast.getTextOfLatestToast());
		assertEquals("Page Test page saved successfully.", awaitResultToast());

		List<SavedPage> pages = pages();
		assertEquals(1, pages.size());
		assertEquals("Test page", pages.get(0).pagename);
		assertEquals(site + "page.html", pages.get(0).pageurl);
		String html = new String(Files.readAllBytes(savedFile(pages.get(0).pageid, "1.html").toPath()),
				StandardCharsets.UTF_8);
		// The plain link is not downloaded; it is rewritten to an absolute URL on the site.
		assertTrue(html, html.contains("href=\"" + site + "next.html\""));
		assertTrue(html, html.contains("href=\"objects/1.css\""));
		// Objects are numbered in the order found, so the stylesheet is 1 and the image is 2. The
		// image keeps ".png" even though its URL ends in "?v=2".
		assertTrue(html, html.contains("src=\"objects/2.png\""));
		assertEquals("body {}", new String(Files.readAllBytes(
				savedFile(pages.get(0).pageid, "objects/1.css").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(image, Files.readAllBytes(savedFile(pages.get(0).pageid, "objects/2.png").toPath()));
	}

	@Test
	public void pageIsDecodedAndWrittenInTheHeaderOrMetaCharset() throws Exception {
		// The first page gives its charset only in the Content-Type header.
		serve("header.html", "text/html; charset=ISO-8859-1",
				"<html><body>caf\u00e9</body></html>".getBytes(StandardCharsets.ISO_8859_1));
		// The second page gives its charset only in a meta tag, with a bare text/html header.
		serve("meta.html", "text/html", ("<html><head><meta http-equiv=\"Content-Type\" "
				+ "content=\"text/html; charset=iso-8859-1\"></head><body>caf\u00e9</body></html>")
				.getBytes(StandardCharsets.ISO_8859_1));

		assertTrue(share(site + "header.html", "Header"));
		assertEquals("Page Header saved successfully.", awaitResultToast());
		assertTrue(share(site + "meta.html", "Meta"));
		assertEquals("Page Meta saved successfully.", awaitResultToast());

		for (SavedPage page : pages()) {
			// Reading back as ISO-8859-1 checks that the saved file kept the source charset and
			// was not re-encoded.
			String html = new String(Files.readAllBytes(savedFile(page.pageid, "1.html").toPath()),
					StandardCharsets.ISO_8859_1);
			assertTrue(page.pagename + ": " + html, html.contains("<body>caf\u00e9</body>"));
		}
		assertEquals(2, pages().size());
	}

	@Test
	public void emptySharedTextStartsNothing() throws Exception {
		// Empty shared text starts no service and shows no toast.
		assertFalse(share("", "Nothing"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void unnamedPageWithoutExternalStorageIsKeptButNotDownloaded() throws Exception {
		// With storage unmounted, GetPage still starts the service, which reports that there is no
		// media.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(share(site + "page.html", ""));
		assertEquals("Cannot download page - no external media detected.  Have you installed your SD card?",
				ShadowToast.getTextOfLatestToast());
		// An empty subject is stored as "Unnamed Page", and the row stays even though nothing was
		// downloaded.
		assertEquals("Unnamed Page", pages().get(0).pagename);
	}

	@Test
	public void pageThatCannotBeFetchedOrWrittenIsReportedAndItsRowRemoved() throws Exception {
		// No context is registered for missing.html, so the fetch gets a 404.
		assertTrue(share(site + "missing.html", "Missing"));
		assertEquals("Page Missing could not be saved - please check your internet connection and try again.",
				awaitResultToast());
		assertTrue(pages().isEmpty());

		serve("page.html", "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
		// A directory where page 1's 1.html would go makes the write fail. This expects the next
		// saved row to get id 1.
		assertTrue(savedFile(1, "1.html").mkdirs());
		assertTrue(share(site + "page.html", "Unwritable"));
		assertEquals("Page Unwritable could not be saved - please check your internet connection and try again.",
				awaitResultToast());
		assertTrue(pages().isEmpty());
	}
}
