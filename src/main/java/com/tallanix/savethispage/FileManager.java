/*
 * Finds the folder on external storage where a page's downloaded files live, at
 * Android/data/com.tallanix.savethispage/cache/<pageid>, creating missing folders on the way. Both
 * folder methods return null instead of throwing when storage is not mounted or the folder cannot
 * be made.
 */
package com.tallanix.savethispage;

import android.os.Environment;

import java.io.File;

public class FileManager {

	public File getCacheDirectory(int pageid) {
		try {
			File datafiles = getDirectoryFiles();
			File cachefolder;

			if (datafiles != null) {

				// For example, page 7 maps to .../cache/7.
				String cachepath = Integer.toString(pageid);
				cachefolder = new File(datafiles, cachepath);

				if (!cachefolder.exists()) {
					cachefolder.mkdirs();
				}

				return cachefolder;
			} else {
				return null;
			}

		} catch (Exception e) {
			return null;
		}

	}

	private File getDirectoryFiles() {

		File root = null;
		try {
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				root = Environment.getExternalStorageDirectory();
				File androiddata = new File(root,
						"Android/data/com.tallanix.savethispage/cache");

				if (!androiddata.exists()) {
					androiddata.mkdirs();
				}

				// Checked again because mkdirs can fail without throwing.
				if (androiddata.exists()) {
					root = androiddata;
				} else {
					root = null;
				}
			} else {
				root = null;
			}
		} catch (Exception e) {
			root = null;
		}
		
		return root;
	}

	public boolean hasExternalMedia() {

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);

	}

}
