/*
 * Shared constant values for the client: mode and request codes, menu ids, preference names,
 * percent-encoded URL characters and server response codes. Fields declared in an interface are
 * implicitly public, static and final, so the explicit modifiers change nothing.
 */
package com.teltavik.gem.libraries;

public interface Constants {
	public final boolean DEBUG = true;
	public final int VIBRATE = 0;
	public final int VIBRATE_FAST = 1;
	public final int VIBRATE_FASTEST = 2;
	public final int VIBRATE_END = 3;

	public final int LOGLEVEL = -1;

	/**
	 * Codes in different groups reuse the same numbers: PANIC_MODE, CONTACT_MODE and
	 * ADD_NEW_CONTACT are all 0. A value is only distinct within its own group, so compare it only
	 * against codes of the same kind.
	 */
	public final int PANIC_MODE = 0;
	public final int OK_MODE = 1;
	public final int EDIT_CONTACT = 1;
	public final int CONTACT_MODE = 0;
	public final int EMAIL_SERVER_MODE = 1;
	public final int TEMPLATE_MODE = 2;
	public final int EDIT_EMAIL_SERVER = 0;
	public final int ADD_EMAIL_SERVER = 1;
	public final int PICK_CONTACT = 1;
	public final int ADD_NEW_CONTACT = 0;
	/**
	 * These are URL percent-escapes: %2B for '+', %26 for '&', %3A for ':', %2C for ',', %28 and
	 * %29 for the parentheses, and %20 for a space.
	 */
	public final String HTML_PLUS = "%2B";
	public final String HTML_AMPERSAND = "%26";
	public final String HTML_COLON = "%3A";
	public final String HTML_COMMA = "%2C";
	public final String HTML_OP = "%28";
	public final String HTML_CP = "%29";
	public final String HTML_SPACE = "%20";
	public final String SPACE = " ";
	public final String COLON = ":";
	public final CharSequence SAMSUNG = "samsung";

	public final int DB_ADD_CONTACT = 0;
	public final int DB_SAVE_CONTACT = 1;
	/**
	 * Name of a preferences file. Database opens a different file, "MyPreferences", so values
	 * stored under this name are not visible through it.
	 */
	public final String APP_PREFERENCE = "AMIKA_PREF";
    public final String IS_ICON_CREATED = "IS_ICON_CREATED";

	/**
	 * Menu ids start at 1 and run in the order the items are listed.
	 */
	public static final int MENU_ITEM_SETTINGS = 1;
	public static final int MENU_ITEM_ADVANCED = 2;
	public static final int MENU_ITEM_TEMPLATES = 3;
	public static final int MENU_ITEM_ABOUT = 4;
	public static final String CONFIG_RESULT_RECEIVER = "configloaderresult";

	public static final long NETWORK_RETRY_DELAY = 15;
	public static final int RESPONSE_CODE_VALID = 200;
	public static final int RESPONSE_CODE_INVALID = 999;
	public static final int RESPONSE_CODE_NO_XML = 299;
	public static final String OVERRIDE_AUTO_ACTIVATION_ID = "OVERRIDE_AUTO_ACTIVATION";
	public static final int MAX_LOCATION_AGE = 10;
}
