/*
 * Holds one savedpages row; lastsync is the time it was added, in milliseconds.
 */
package com.tallanix.savethispage;

public class SavedPage {
	public int pageid;
	public String pagename;
	public String pageurl;
	public long lastsync;
}
