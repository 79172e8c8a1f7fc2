/*
 * Receives text shared from another app, takes EXTRA_TEXT as the page URL and EXTRA_SUBJECT as its
 * name, and hands both to GetPageService; the activity shows no layout and finishes at once.
 */
package com.tallanix.savethispage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class GetPage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			String outtext = "";
			String outsubject = "";
			Intent myintent = getIntent();
			Bundle extras = myintent.getExtras();

			if (extras.containsKey(Intent.EXTRA_TEXT)) {
				outtext = extras.getString(Intent.EXTRA_TEXT);
			}

			if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
				outsubject = extras.getString(Intent.EXTRA_SUBJECT);
			}

			// Without URL text nothing is started; an empty subject is passed on and named by the
			// service.
			if (outtext != null && outtext.length() > 0) {
				Intent intent = new Intent(this, GetPageService.class);
				intent.putExtra("pagename", outsubject);
				intent.putExtra("pageurl", outtext);
				startService(intent);
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Failed to retrieve file to upload.  " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		finish();

	}

}
