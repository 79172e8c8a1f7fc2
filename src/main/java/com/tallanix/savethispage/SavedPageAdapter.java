/*
 * Feeds the saved page list to a ListView, turning each page into a row with its name and download
 * date. It keeps the caller's list object, so SavedPageSelector can change that list and call
 * notifyDataSetChanged to update the rows.
 */
package com.tallanix.savethispage;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class SavedPageAdapter extends BaseAdapter {
	private List<SavedPage> elements;
	private Context context;

	public SavedPageAdapter(List<SavedPage> sites, Context context) {
		elements = sites;
		this.context = context;
	}

	public int getCount() {
		return elements.size();
	}

	public SavedPage getItem(int position) {
		SavedPage site = null;
		try {
			// Out-of-range positions give null instead of throwing.
			site = elements.get(position);

		} catch (Exception e) {

		}
		return site;
	}

	public long getItemId(int position) {
		// The id is the position, not the page id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemLayout;
		try {

			SavedPage site = elements.get(position);
			// A new row is inflated for every call; convertView is not reused.
			itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.pageitem, parent, false);

			TextView tvSiteName = (TextView) itemLayout
					.findViewById(R.id.textViewListTitle);
			tvSiteName.setText(site.pagename);

			TextView tvExtraInfo = (TextView) itemLayout
					.findViewById(R.id.textViewListInfo);
			Date syncdate = new Date(site.lastsync);
			tvExtraInfo.setText("Downloaded on: "
					+ DateFormat.getMediumDateFormat(context).format(syncdate));

		} catch (Exception e) {
			itemLayout = null;
		}
		return itemLayout;

	}
}
