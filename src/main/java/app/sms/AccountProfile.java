/*
 * Maps one row of the accounts table to public fields and back: the Cursor constructor reads a
 * row, toContentValues writes the fields out under the same column names, and load fetches one row
 * by id through the application's provider. The static URIs are built by init from PresenceState's
 * authority, so init, or load, which calls it, must run before they are used.
 */
package app.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import sip.client.ProviderHolder;

/**
 * One stored SIP account: a row of the provider's accounts table (DBProvider.ACCOUNT_PROJECTION).
 */
public class AccountProfile {
	/**
	 * Stay null until init has run.
	 */
	public static Uri ACCOUNT_URI = null;
	/**
	 * Has a trailing slash; ContentUris.withAppendedId adds a row id, e.g. 5, giving the row URI
	 * that DBProvider narrows to _id=5.
	 */
	public static Uri ACCOUNT_ID_URI_BASE = null;
	public static Uri ACCOUNT_STATUS_URI = null;

	/**
	 * -1 means the profile is not from a stored row; toContentValues never writes the id, so the
	 * database assigns ids on insert.
	 */
	public long id = -1;
	public String displayName;
	public int transport;
	public String accId;
	public String regUri;
	public String[] proxies;
	public boolean active;
	public boolean registerOnStart;
	public int behavior;
	public String realm;
	public String userName;
	public String password;
	public String scheme;
	public int useDigest;
	public String wizard;
	public int wizardId;
	public boolean mwiEnabled;
	public boolean allowContactRewrite;
	public int useSrtp;
	public String contactDetails;
	public String contactDetailsUri;
	public int autoSendRtpVideo;
	public boolean enabled;

	public AccountProfile() {
	}

	/**
	 * Copies the cursor's current row. Columns missing from the row keep their defaults.
	 */
	public AccountProfile(Cursor cursor) {
		ContentValues values = new ContentValues();
		// Going through ContentValues lets missing columns read as null, which number turns into
		// the default, so a narrower projection still works.
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		id = number(values, "_id", -1);
		displayName = values.getAsString("display_name");
		transport = (int) number(values, "transport", 0);
		accId = values.getAsString("acc_id");
		regUri = values.getAsString("reg_uri");
		String proxy = values.getAsString("proxy");
		// Proxies are stored as one newline-separated string: a value with two lines gives two
		// entries; null or empty gives null, not an empty array.
		proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\n");
		// Flags are stored as numbers; any nonzero value reads as true.
		active = number(values, "active", 0) != 0;
		registerOnStart = number(values, "register_on_start", 0) != 0;
		behavior = (int) number(values, "behavior", 0);
		realm = values.getAsString("realm");
		userName = values.getAsString("username");
		password = values.getAsString("password");
		scheme = values.getAsString("scheme");
		useDigest = (int) number(values, "use_digest", 0);
		wizard = values.getAsString("wizard");
		wizardId = (int) number(values, "wizard_id", 0);
		mwiEnabled = number(values, "mwi_enabled", 0) != 0;
		allowContactRewrite = number(values, "allow_contact_rewrite", 0) != 0;
		useSrtp = (int) number(values, "use_srtp", 0);
		contactDetails = values.getAsString("contact_details");
		contactDetailsUri = values.getAsString("contact_details_uri");
		autoSendRtpVideo = (int) number(values, "auto_send_rtp_video", 0);
		enabled = number(values, "enabled", 0) != 0;
	}

	/**
	 * Also used for the id, so a missing or unparsable column yields defaultValue instead of
	 * failing on unboxing.
	 */
	private static long number(ContentValues values, String key, long defaultValue) {
		Long value = values.getAsLong(key);
		return value == null ? defaultValue : value;
	}

	public static void init(Context context) {
		// Builds the URIs only on the first call, on the provider's authority.
		if (ACCOUNT_URI == null) {
			PresenceState.initialize(context);
			ACCOUNT_URI = Uri.parse("content://" + PresenceState.authority + "/accounts");
			ACCOUNT_ID_URI_BASE = Uri.parse("content://" + PresenceState.authority + "/accounts/");
			ACCOUNT_STATUS_URI = Uri.parse("content://" + PresenceState.authority + "/accounts_status");
		}
	}

	/**
	 * @return the stored account with this id, or null when there is none
	 */
	public static AccountProfile load(Context context, long accountId, String[] projection) {
		init(context.getApplicationContext());
		// Casts the application context to ProviderHolder, so the application must implement it.
		ContentProvider provider = ((ProviderHolder) context.getApplicationContext()).getProvider();
		Cursor c = provider.query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId), projection, null, null, null);
		try {
			// The row is copied into the profile before the cursor closes in finally.
			return c != null && c.moveToFirst() ? new AccountProfile(c) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public String getPassword() {
		return password;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("display_name", displayName);
		values.put("transport", transport);
		values.put("acc_id", accId);
		values.put("reg_uri", regUri);
		// Joins proxies back with newlines, the inverse of the split in the cursor constructor.
		values.put("proxy", proxies == null ? null : TextUtils.join("\n", proxies));
		values.put("active", active);
		values.put("register_on_start", registerOnStart);
		values.put("behavior", behavior);
		values.put("realm", realm);
		values.put("username", userName);
		values.put("password", password);
		values.put("scheme", scheme);
		values.put("use_digest", useDigest);
		values.put("wizard", wizard);
		values.put("wizard_id", wizardId);
		values.put("mwi_enabled", mwiEnabled);
		values.put("allow_contact_rewrite", allowContactRewrite);
		values.put("use_srtp", useSrtp);
		values.put("contact_details", contactDetails);
		values.put("contact_details_uri", contactDetailsUri);
		values.put("auto_send_rtp_video", autoSendRtpVideo);
		values.put("enabled", enabled);
		return values;
	}
}
