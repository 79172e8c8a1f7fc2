/*
 * Saves one web page for offline reading. scrapeSite stores the settings, then initaliseScraper
 * clears the output directory and registers the start page. htmlGet downloads the HTML, restarting
 * the download when a meta tag names another charset. parsePageHTML makes anchor links absolute
 * and points img, script and link tags at local copies that rebuildObject and downloadObject write
 * under objects/. The methods share pageurl (the address relative links resolve against),
 * defaultencoding (used both to read and to write the page), objecthash and the error message, so
 * htmlGet must finish before parsePageHTML runs.
 */
package com.tallanix.savethispage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

public class WebScraper {
	/**
	 * Holds the message of the last failure; it is public so callers can read it after a false
	 * return.
	 */
	public String error = "";
	private File outputdir;
	private URL starturl;
	/**
	 * Size limit in megabytes, used for both pages and objects.
	 */
	private int maxpagesize;
	private boolean getimages;

	/***	Temporary variables		***/

	private URL pageurl;
	/**
	 * Maps each absolute object URL to its local relative path, so an object referenced twice is
	 * stored once.
	 */
	private HashMap<String, String> objecthash = new HashMap<String, String>();
	private String defaultencoding = "UTF-8"; //a global variable used for the last successful encoding, set to the page encoding

	/***	Scraped page data		***/

	private List<WebScraperPage> pages = new ArrayList<WebScraperPage>();
	/**
	 * Last page id handed out; addPage increments it before use, so the first page is 1.
	 */
	private int maxpageid = 0;

	/**
	 * Empty hooks; a subclass can override them to report progress or errors.
	 */
	protected void publishError(String e) {
	}
	protected void publishPageCount(int current) {
	}
	protected void publishFailedCount(int failed) {
	}

	/**
	 * Only the output directory, start URL, size limit and image flag are stored before scraping
	 * starts.
	 */
	public boolean scrapeSite(File outputdir, URL starturl, int maxdepth, int maxpages, int maxpagesize, boolean getimages, boolean getexternal, boolean getbelowpage) {
		this.starturl = starturl;
		this.outputdir = outputdir;
		this.maxpagesize = maxpagesize;
		this.getimages = getimages;
		return initaliseScraper();
	}

	/**
	 * Returns true only if the cache was reset and the start page was downloaded, parsed and
	 * saved.
	 */
	private boolean initaliseScraper() {
		try {
			if (!resetCache()) {
				publishError("Could not generate the cache - please make sure that you have suitable external storage.");
				return false;
			}

			WebScraperPage activepage = addPage(starturl, 0);
			// The page is marked scraped before its download, so a later failure still leaves it
			// flagged.
			activepage.donescrape = true;
			
			pageurl = starturl;
			// htmlGet updates pageurl to the final address, which is then copied back into
			// starturl.
			String htmlcontent = htmlGet();
			//keep the final url after any redirects
			starturl = pageurl;
			// An oversized page comes back as an empty string, not null, so it is still parsed and
			// saved.
			if (htmlcontent == null) {
				publishError("Could not download the page. "+error);
				return false;
			}

			if (!parsePageHTML(htmlcontent, activepage)) {
				publishError("Could not parse the page. "+error);
				return false;
			}
			return true;
		} catch (Exception e) {
			error = "Unknown error";
			return false;
		}
	}
	private String htmlGet() {
		//returns null on failure, an empty string if the page is too large
		//the download restarts when a different charset is found in the page header
		HttpURLConnection pageurlconnection = null;
		boolean doencoding = true;
		boolean alldone = false;
		// Counts download attempts; meta charset checks stop once it reaches 5, which bounds the
		// restarts.
		int rstarted = 0;
		String rline, output;
		boolean encodingfound;

		while (!alldone) {
			try {
				rstarted++;
				encodingfound = false;
				boolean encodingdone = false;
				try {
					pageurlconnection = (HttpURLConnection) pageurl.openConnection();
					pageurlconnection.setRequestProperty ( "User-agent", "Mozilla/5.0 (Linux; U; Android 2.1; en-us; Nexus One Build/ERD62) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17" );
				} catch (IOException e) {
					error = "Could not connect to URL.";
					return null;
				}
				// For example, a limit of 2 gives 2 * 1024 * 1024 = 2097152 bytes; an unknown
				// length is reported as -1, so it always passes this check.
				if (pageurlconnection.getContentLength() > (maxpagesize * 1024 * 1024)) {
					output = "";
				} else {
					String encoding = defaultencoding;
					// After a meta charset is found, doencoding is false and the next pass uses
					// that charset instead of the headers.
					if (doencoding)
					{
						encoding = pageurlconnection.getContentEncoding();
						if (encoding == null) {
							encoding = pageurlconnection.getContentType();
							if (encoding != null) {
								// For "text/html; charset=ISO-8859-1" the second piece trims to
								// "charset=ISO-8859-1", which gives "ISO-8859-1".
								String[] contenttypepairs = encoding.split(";");
								encoding = "";
								for (String contenttypecomp: contenttypepairs) {
									contenttypecomp = contenttypecomp.trim();
									if (contenttypecomp.toLowerCase().startsWith("charset=")) {
										encoding = contenttypecomp.substring("charset=".length());
									}
								}
								if ("".equals(encoding)) {
									encoding = defaultencoding;
								}
							} else {
								encoding = defaultencoding;
							}
						}
						// Remembered so that the written file and the meta comparison below use
						// the same charset.
						defaultencoding = encoding;
					}
					//open and read stream
					BufferedReader pageinputstream;
					try {
						pageinputstream = new BufferedReader(new InputStreamReader(pageurlconnection.getInputStream(),encoding));
					} catch (IOException e) {
						error = "Error opening the page for download.";
						pageurlconnection.disconnect();
						return null;
					}
					StringBuilder strbinputstream = new StringBuilder();
					try {
						while ((rline = pageinputstream.readLine()) != null) {
							// Stops scanning once the body is read with a charset the page agrees
							// with, or after four attempts.
							if (!encodingdone && rstarted < 5) {
								//look for a charset in a meta content-type tag, limited number of restarts
								String testline = rline.toLowerCase();
								if (testline.contains("http-equiv=\"content-type\"")) {
									testline = testline.substring(testline.indexOf("http-equiv=\"content-type\""));
									if (testline.contains("charset=")) {
										// For charset="windows-1252"> the text after "charset="
										// loses its leading quote and is cut at the next quote,
										// leaving windows-1252.
										testline = testline.substring(testline.indexOf("charset=")+8);
										if (testline.startsWith("\"")) {
											testline = testline.substring(1);
										}
										if (testline.startsWith("'")) {
											testline = testline.substring(1);
										}
										if (testline.contains("\"")) {
											testline = testline.substring(0, testline.indexOf("\""));
										}
										if (testline.contains("'")) {
											testline = testline.substring(0, testline.indexOf("'"));
										}
										if (testline.contains(">")) {
											testline = testline.substring(0, testline.indexOf(">"));
										}
										if (testline.contains(" ")) {
											testline = testline.substring(0, testline.indexOf(" "));
										}
										if (testline.contains("\\")) {
											testline = testline.substring(0, testline.indexOf("\\"));
										}
										if (testline.contains("/")) {
											testline = testline.substring(0, testline.indexOf("/"));
										}
										if (testline.contains("<")) {
											testline = testline.substring(0, testline.indexOf("<"));
										}
										// A charset equal to the current one does not trigger a
										// restart, which keeps the loop from repeating forever.
										if (!testline.equalsIgnoreCase(defaultencoding) && Charset.isSupported(testline)) {
											//charset exists in header, passed onto next attempt
											defaultencoding = testline;
											doencoding = false;
											encodingfound = true;
											// Stops reading this response; the partial text is
											// discarded and the loop downloads the page again.
											break;
										}
									}
								}
							}
							strbinputstream.append(rline+'\n');
						}
					} catch (IOException e) {
						error = "Error downloading the page content.";
						pageurlconnection.disconnect();
						return null;
					}

					//update the page url
					pageurl = pageurlconnection.getURL();
					// Before this line the page URL is replaced by the connection's final URL, so
					// later links resolve against the redirect target.
					pageurlconnection.disconnect();

					if (encodingfound) {
						continue;
					}

					output = strbinputstream.toString();
				}
				return output;
			} catch (Exception e) {
				error = "Unknown error downloading page";
				return null;
			}
		}
		// Not reachable, because every pass either returns or continues.
		return "";
	}
	private boolean parsePageHTML(String html, WebScraperPage sourcepage) {
		//rewrites links and object references, then writes the page to the output directory
		try {
			// Turns off the parser's logging before any Source is built.
			Config.LoggerProvider=LoggerProvider.DISABLED;
		} catch (Exception e) {
			error = "Could not parse the page contents";
			return false;
		}
		Source pagesource;
		try {
			pagesource = new Source(html);
		} catch (Exception e) {
			return false;
		}
		try {
			OutputDocument outputdoc = new OutputDocument(pagesource);
			// Position in the source after the last tag examined; each loop step searches forward
			// from it.
			int lastend = 0;
			StartTag startTag;
			while (true) {
				// Tags are found in the unmodified source; changes go into outputdoc, so source
				// positions stay valid.
				startTag=pagesource.getNextStartTag(lastend);
				if (startTag == null) break;

				if (startTag.getName().equalsIgnoreCase("a") && startTag.getAttributeValue("href") != null) {
					//process link replacements
					try {
						// Resolves relative hrefs against the page URL; for example "../a.html" on
						// /x/y/p.html becomes /x/a.html on the same host.
						URL ahref = new URL(pageurl, startTag.getAttributeValue("href"));

						StringBuilder newatag = new StringBuilder();
						newatag.append("<a");
						// Other attributes are copied as their source text; only href is rewritten
						// and quoted.
						for (Attribute attr : startTag.getAttributes()) {
							if (!attr.getName().equalsIgnoreCase("href")) {
								newatag.append(" ");
								newatag.append(attr);
							} else {
								newatag.append(" href=\"");
								newatag.append(ahref.toString());
								newatag.append("\"");
							}
						}
						newatag.append(">");
						outputdoc.replace(startTag, newatag.toString());
					} catch (MalformedURLException e) {}
				} else if ((startTag.getName().equalsIgnoreCase("img") || startTag.getName().equalsIgnoreCase("script")) && getimages && startTag.getAttributeValue("src") != null) {
					//process image replacement
					try {
						// A URL that cannot be resolved leaves the tag unchanged.
						URL objecturl = new URL(pageurl, startTag.getAttributeValue("src"));
						String newvalue = rebuildObject(startTag, "src", objecturl);
						if (newvalue != null) outputdoc.replace(startTag, newvalue);
					} catch (MalformedURLException e) {}
				} else if (startTag.getName().equalsIgnoreCase("link") && getimages && startTag.getAttributeValue("href") != null) {
					//process linked object replacement
					try {
						URL objecturl = new URL(pageurl, startTag.getAttributeValue("href"));
						String newvalue = rebuildObject(startTag, "href", objecturl);
						if (newvalue != null) outputdoc.replace(startTag, newvalue);
					} catch (MalformedURLException e) {}
				}
				// Moves past this tag so the next search never returns the same tag again.
				lastend = startTag.getEnd();
			}
			// Named after the page id, for example 1.html for the start page.
			File outputfile = new File(outputdir, Integer.toString(sourcepage.pageid)+".html");
			OutputStreamWriter fileoutputstream = null;
			try {
				// Written in the charset the page was read with, so the bytes match the page's own
				// charset declaration.
				fileoutputstream = new OutputStreamWriter(new FileOutputStream(outputfile), defaultencoding);
				fileoutputstream.write(outputdoc.toString());
				fileoutputstream.close();
			} catch (IOException e) {
				error = "Could not save the page.";
				if (fileoutputstream != null) try { fileoutputstream.close(); } catch (IOException e2) {}
				return false;
			}
		} catch (Exception e) {
			error = "Could not parse the page contents";
			return false;
		}
		return true;
	}

	private void downloadObject(URL objsrc, String hashedurl) {
		//saves the object to the output directory unless it is larger than the size limit
		//only objects served over http or https are fetched
		try {
			String protocol = objsrc.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return;
			URLConnection objurlconnection = objsrc.openConnection();
			// The same size rule as for pages: unknown lengths are downloaded, larger known ones
			// are skipped.
			if (objurlconnection.getContentLength() > (maxpagesize * 1024 * 1024)) return;

			InputStream in = objurlconnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			FileOutputStream objoutputstream = new FileOutputStream(new File(outputdir,hashedurl));
			BufferedOutputStream dest = new BufferedOutputStream(objoutputstream);
			int current;
			// Copies one byte at a time through the buffered streams until end of stream.
			while ((current = bis.read()) != -1) {
				dest.write(current);
			}
			dest.flush();
			dest.close();
			bis.close();
		} catch (Exception e) {
			//failed downloads are ignored, the tag keeps the local reference
			return;
		}
	}

	private String rebuildObject(StartTag elmtobj, String replaceattribute, URL replaceurl) {
		//rebuilds the tag with the given attribute pointing to a local copy of the object
		String returnedstart = null;
		try {
			StringBuilder newtag = new StringBuilder();
			newtag.append("<");
			newtag.append(elmtobj.getName());
			for (Attribute attr : elmtobj.getAttributes()) {
				if (!attr.getName().equalsIgnoreCase(replaceattribute)) {
					newtag.append(" ");
					newtag.append(attr);
				} else {
					// Found only if this exact URL was already seen on the page.
					String hashedurl = objecthash.get(replaceurl.toString());
					if (hashedurl == null)
					{
						//download the object to the cache and replace its instances with the hash
						//this also means not downloading the same object twice
						String ext="";
						// getFile includes the query, so the query and fragment are stripped
						// before the extension is taken.
						String objfilename = replaceurl.getFile();
						if (objfilename.contains(".")) {
							ext = objfilename;
							if (ext.contains("?")) ext = ext.substring(0, ext.indexOf("?"));
							if (ext.contains("#")) ext = ext.substring(0, ext.indexOf("#"));
							// Keep only the extension of the path. For example,
							// /img/logo.png?v=2#top gives .png, and /img?v=1.2 gives none.
							if (ext.contains(".")) ext = ext.substring(ext.lastIndexOf(".")); else ext = "";
						}
						// Numbered by map size, so the first object becomes objects/1.png and the
						// second objects/2 plus its extension.
						hashedurl = "objects/"+Integer.toString(objecthash.size() + 1)+ext;
						// Recorded before the download, so a failed download still maps later
						// references to the same path.
						objecthash.put(replaceurl.toString(), hashedurl);
						downloadObject(replaceurl, hashedurl);
					}
					newtag.append(" ");
					newtag.append(replaceattribute);
					newtag.append("=\"");
					newtag.append(hashedurl);
					newtag.append("\"");
				}
			}
			newtag.append(">");
			returnedstart = newtag.toString();
		} catch (Exception e) {
			// Any exception returns null, and the caller then leaves the original tag.
			return returnedstart;
		}
		return returnedstart;
	}

	private boolean resetCache() {
		try {
			if (!outputdir.exists()) {
				outputdir.mkdirs();
			}
			// Deletes only plain files and keeps subdirectories; if the directory cannot be
			// listed, listFiles returns null and the exception makes this method return false.
			for (File cachefile : outputdir.listFiles()) {
				if (!cachefile.isDirectory()) {
					cachefile.delete();
				}
			}
			// Object copies are stored here, matching the objects/ prefix that rebuildObject uses.
			File cachedir = new File(outputdir, "objects/");
			if (cachedir.exists()) {
				for (File cachefile : cachedir.listFiles()) {
					if (!cachefile.isDirectory()) {
						cachefile.delete();
					}
				}
			} else {
				cachedir.mkdirs();
			}
			return true;
		} catch (Exception e) {}
		return false;
	}
	private WebScraperPage addPage(URL originalurl, int depth) {
		// The id is taken from the counter, so each page gets an id one higher than the last.
		maxpageid++;
		return addPage(originalurl, depth, maxpageid);
	}
	private WebScraperPage addPage(URL originalurl, int depth, int pageid) {
		//creates the page and adds it to the list
		WebScraperPage newpage = new WebScraperPage();
		newpage.pageid = pageid;
		newpage.originalurl = originalurl;
		newpage.depth = depth;
		pages.add(newpage);
		return newpage;
	}
}
