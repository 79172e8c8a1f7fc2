package com.tallanix.savethispage;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int html = 0x7f020000;
		public static final int ic_menu_close_clear_cancel = 0x7f020001;
		public static final int ic_menu_favorite = 0x7f020002;
		public static final int icon = 0x7f020003;
	}

	public static final class id {
		public static final int LinearLayout01 = 0x7f060001;
		public static final int imageViewListIcon = 0x7f060002;
		public static final int itemDelete = 0x7f06000a;
		public static final int itemRename = 0x7f060009;
		public static final int itemView = 0x7f060007;
		public static final int itemViewOnline = 0x7f060008;
		public static final int layoutListDetails = 0x7f060003;
		public static final int listviewSavedPages = 0x7f060000;
		public static final int textViewListInfo = 0x7f060005;
		public static final int textViewListTitle = 0x7f060004;
		public static final int webview = 0x7f060006;
	}

	public static final class layout {
		public static final int main = 0x7f030000;
		public static final int mainempty = 0x7f030001;
		public static final int pageitem = 0x7f030002;
		public static final int pageviewer = 0x7f030003;
	}

	public static final class menu {
		public static final int pageitemmenu = 0x7f050000;
	}

	public static final class string {
		public static final int app_name = 0x7f040001;
		public static final int hello = 0x7f040000;
	}
}
