/*
 * Holds one page's id, source URL, scrape flag and depth, and its saved file name.
 */
package com.tallanix.savethispage;

import java.net.URL;

public class WebScraperPage {
	//class holding all page data
	public int pageid;
	public URL originalurl;
	public boolean donescrape = false;
	public int depth = 0;

	public String getHashedURL() {
		return Integer.toString(pageid)+".html";
	}
}
