/*
 * Reads and writes SIP settings through a PreferencesProviderWrapper, and builds account records
 * that it stores in the application's ContentProvider. The constructor creates the wrapper first
 * and then resets all preferences to defaults if the setup flag is unset. addAccount validates the
 * domain and can delete every stored account with its status rows. It then fills an AccountProfile
 * from its arguments and the current preferences (transport, sips scheme, digest, MWI, SRTP,
 * contact details, video), inserts it and returns the new row id. Most setters and getters catch
 * exceptions, log them and keep a default value.
 */
package sip.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Patterns;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import app.sms.AccountProfile;
import app.sms.UriEncoder;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.InetAddressUtils;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.utils.codec.Codec;

public final class SipConfiguration {

	/**
	 * Band keys passed to setCodecPriority; setCodecPriorityAll writes the same priority under
	 * both of them.
	 */
	public static String narrowBandCodec = "nb";
	public static String wideBandCodec = "wb";

	/**
	 * Created by initPreferences from the application context; every getter and setter goes
	 * through it, so it must exist before any other call.
	 */
	private PreferencesProviderWrapper preferences;
	private Context context = null;
	
	/**
	 * Codes are stored as strings under signaling_transport. fromValue returns null for any code
	 * other than 1, 2 or 3, and getSignalingTransport passes that null on.
	 */
	public static enum Transport { UDP(1), TCP(2), TLS(3);
		private int value;
		private Transport(int value){
			this.value = value;
		}
		public int getValue(){
			return this.value;
		}

		public static Transport fromValue(int value){
			for(Transport tr: values()){
				if(tr.getValue() == value) return tr;
			}
			return null;
		}
	}
	
	public enum VideoMode {
		
		VIDEO_MODE_DEFAULT,
		
	    VIDEO_MODE_352_288(),

	    VIDEO_MODE_720_480(),

	    VIDEO_MODE_1280_720(),

	    VIDEO_MODE_1920_1080(),

	    VIDEO_MODE_176_144(),

	    VIDEO_MODE_352_288_PORTRAIT(),

	    VIDEO_MODE_720_480_PORTRAIT(),

	    VIDEO_MODE_1280_720_PORTRAIT(),

	    VIDEO_MODE_1920_1080_PORTRAIT(),

	    VIDEO_MODE_176_144_PORTRAIT();

	}
	
	
	/**
	 * Order matters: initPreferences must run first, because ensureSetup reads the setup flag
	 * through the wrapper it creates.
	 */
	public SipConfiguration(Context c) {
		context = c;
		initPreferences();
		ensureSetup();
	}

	/**
	 * Static, so logging can be configured without an instance; it only forwards both values to
	 * Log.
	 */
	public static void configureLogging(int level, boolean saveToFile) {
		
		Log.setUseFile(saveToFile);
		Log.setLogLevel(level);
	}

	/**
	 * When has_already_setup_service is false or absent (default false), every preference is reset
	 * to its default. Nothing in this class sets the flag. Any exception, including one from the
	 * reset, is only logged.
	 */
	private void ensureSetup() {
		try {
			boolean hasAlreadySetupService = preferences.getPreferenceBooleanValue("has_already_setup_service", false);
			Log.d("AbtoPhoneConfiguration", "Service has been setup ? " + hasAlreadySetupService);
			if (!hasAlreadySetupService) {
				Log.d("AbtoPhoneConfiguration", "RESET SETTINGS !!!!");
				preferences.resetAllDefaultValues();
			}

		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * Walks every interface and address, skips loopback, and returns the first address of the
	 * requested family in upper case. For IPv6 the scope suffix after '%' is cut, so fe80::1%wlan0
	 * gives FE80::1. Returns "" when nothing matches or when the enumeration throws.
	 */
	private String findLocalAddress(boolean wantIpv4) {
		String ret = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String l = inetAddress.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(l);
						if (wantIpv4) {
							if (isIPv4) {
								return l;
							}
						} else {
							if (!isIPv4) {
								// strip the IPv6 scope id
								int delim = l.indexOf('%');
								if (delim >= 0) {
									ret = l.substring(0, delim);
								} else {
									ret = l;
								}
								return ret;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;

	}

	public void setStunEnabled(boolean enable) {
		try {
			preferences.setPreferenceBooleanValue("enable_stun", enable);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * Stored as the numeric code string, so TLS becomes "3", which getSignalingTransport reads
	 * back as an integer. A null transport throws inside the try and is only logged.
	 */
	public void setSignalingTransport(Transport transport) {
		try {
			preferences.setPreferenceStringValue("signaling_transport", String.valueOf(transport.getValue()));
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * The same port value is written for all three transports.
	 */
	public void setTransportPort(int port) {
		try {
			preferences.setPreferenceStringValue("network_udp_transport_port", String.valueOf(port));
			preferences.setPreferenceStringValue("network_tcp_transport_port", String.valueOf(port));
			preferences.setPreferenceStringValue("network_tls_transport_port", String.valueOf(port));
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * Stored as "1" or "0"; isSrtpEnabled treats any value other than "0" as on.
	 */
	public void setSrtpEnabled(boolean enable) {
		try {
			preferences.setPreferenceStringValue("use_srtp", enable ? "1" : "0");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	public void setUserAgent(String userAgent) {
		try {
			preferences.setPreferenceStringValue("user_agent", userAgent);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * Adds an account and deletes all existing accounts.
	 * 
	 * @param domain
	 *            SIP domain
	 * @param outboundProxy
	 *            SIP proxy
	 * @param username
	 *            username
	 * @param password
	 *            password
	 * @param authname
	 *            authentication name (if null - then username is used)
	 * @return account ID >= 0 or -1 if fail
	 */
	public long addAccountReplacingAll(String domain, String outboundProxy, String username, String password, String authname, String displayedName, int wizard, boolean active_flag) {
		// Same as addAccount with delete_other_account set to true.
		return addAccount(domain, outboundProxy, username, password, authname, displayedName, wizard, active_flag, true);
	}

	/**
	 * Returns the row id parsed from the provider's insert URI. It returns -1 when a wizard
	 * account's domain is not a web URL, or when an empty domain cannot be replaced by a local
	 * IPv4 address. The context's application context must implement ProviderHolder, or the cast
	 * throws ClassCastException.
	 */
	public long addAccount(String domain, String outboundProxy, String username, String password, String authname, String displayedName, int wizard, boolean active_flag, boolean delete_other_account) {
		String host = domain;
		String local_proxy = outboundProxy;
		String auth_name = authname;

		// Only nonzero wizard ids are matched against the web URL pattern; wizard 0 accepts any
		// domain, including an empty one, which is handled below.
		if (wizard != 0) {
			if (!Patterns.WEB_URL.matcher(domain).matches()) {
				return -1;
			}
		}

		AccountProfile.init(context.getApplicationContext());
		ContentProvider provider = ((ProviderHolder) context.getApplicationContext()).getProvider();

		if (domain == null || domain.equals("")) {
			host = findLocalAddress(true);
			if (host == null || host.equals("")) {
				return -1;
			}
		}

		// Deletion runs after the empty-domain check, so a -1 leaves the stored accounts in place.
		if (delete_other_account) {
			// Each stored account's status rows are deleted by account_id, then the account row by
			// its id URI. An exception mid-loop is logged and stops further deletions, but the new
			// account is still inserted.
			Cursor c = provider.query(AccountProfile.ACCOUNT_URI, DBProvider.ACCOUNT_PROJECTION, null, null, null);
			if (c != null) {
				try {
					// The count check is needed because the do-while reads a row before it first
					// tests moveToNext.
					if (c.getCount() > 0) {
						c.moveToFirst();
						do {
							final AccountProfile existing = new AccountProfile(c);
							provider.delete(AccountProfile.ACCOUNT_STATUS_URI, String.format("%1$s=%2$s", "account_id", existing.id), null);
							provider.delete(ContentUris.withAppendedId( AccountProfile.ACCOUNT_ID_URI_BASE, existing.id), null, null);
						} while (c.moveToNext());
					}
				} catch (Exception e) {
					Log.e("Login Screen", "Error on looping over sip profiles", e);
				} finally {
					c.close();
				}
			}
		}

		AccountProfile account = new AccountProfile();
		account.displayName = displayedName;

		String sip = "sip";
		// The stored transport code must be 1, 2 or 3; otherwise getSignalingTransport returns
		// null and getValue throws NullPointerException.
		account.transport = getSignalingTransport().getValue();
		// sips is chosen only for TLS with useSipsScheme set (default true); UDP and TCP always
		// use sip.
		if (account.transport == Transport.TLS.getValue()) {
			if (isSipsSchemeEnabled()) {
				sip = "sips";
			}
		}

		account.accId = String.format("<%1$s:%2$s@%3$s>", sip, UriEncoder.encode(username), host);

		// Holds only scheme and host, such as sip:example.com; getAccountDomain later splits this
		// on ':' to get the host back.
		account.regUri = String.format("%1$s:%2$s", sip, host);

		/* Check that outbound proxy is well formatted. */
		if (outboundProxy != null && outboundProxy.length() > 0) {
			// A "sip:" prefix is added only when neither "sip:" nor "sips:" is there, for example
			// "proxy.example.com:5060" becomes "sip:proxy.example.com:5060".
			if (!outboundProxy.startsWith("sip:") && !outboundProxy.startsWith("sips:")) {
				local_proxy = "sip:" + outboundProxy;
			}
			// Without a proxy argument, proxies is left unset on the new profile.
			account.proxies = new String[] { local_proxy };
		}

		// active_flag decides both whether the account is active and whether it registers on
		// start.
		account.active = active_flag;
		account.registerOnStart = active_flag;
		account.behavior = 2;

		account.realm = "*";
		// A null or empty authname falls back to the username.
		if (authname == null || authname.equals("")) {
			auth_name = username;
		}

		account.userName = auth_name;
		account.password = password;
		account.scheme = "Digest";
		// Stored as 1 or 0 from use_digest; the value is 0 when reading the preference throws.
		if (isDigestEnabled()) {
			account.useDigest = 1;
		} else {
			account.useDigest = 0;
		}
		

		// Wizard 0 marks the account as LOCAL; other ids leave wizard unset but still store
		// wizardId.
		if (wizard == 0) {
			account.wizard = "LOCAL";
		}
		account.wizardId = wizard;
		account.mwiEnabled = isMwiEnabled();
		account.allowContactRewrite = false;

		// Any use_srtp value other than "0" gives 2 here, otherwise 0.
		if (isSrtpEnabled()) {
			account.useSrtp = 2;
		} else {
			account.useSrtp = 0;
		}
		
		// Either contact field may be null when reading its preference throws.
		account.contactDetails = getContactDetails();
		account.contactDetailsUri = getContactDetailsUri();

		account.autoSendRtpVideo = isAutoSendRtpVideoEnabled() ? 1 : 0;
		account.enabled = true;
		// The new row id is the last path segment of the URI that insert returns.
		Uri uri = provider.insert(AccountProfile.ACCOUNT_URI, account.toContentValues());
		return ContentUris.parseId(uri);
	}

	/**
	 * Loads by row id with the account projection; getAccountDomain treats a null result as having
	 * no domain.
	 */
	public AccountProfile getAccount(long accountSeqId) {
		return AccountProfile.load(context, accountSeqId, DBProvider.ACCOUNT_PROJECTION);
	}

	/**
	 * Splits regUri on ':', so sip:example.com gives example.com and sip:example.com:5070 gives
	 * example.com:5070. A regUri without ':' is logged and leaves "", and so does a missing
	 * account.
	 */
	public String getAccountDomain(long accountId) {
		AccountProfile account = getAccount(accountId);
		String domain = "";
		if (account != null) {
			try {
				String[] parts = account.regUri.split(":");
				domain = parts[1];

				if (parts.length > 2) {
					domain += ":" + parts[2]; // port number
				}

			} catch (IndexOutOfBoundsException e) {
				Log.w("AbtoPhoneConfiguration", "account domain wrong or not setted");
			}

		}

		return domain;
	}

	protected PreferencesProviderWrapper getPreferences() {
		return this.preferences;
	}

	public String getContactDetails() {

		String details = null;
		try {
			details = preferences.getPreferenceStringValue("contact_details");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return details;

	}

	public String getContactDetailsUri() {

		String details = null;
		try {
			details = preferences.getPreferenceStringValue("contact_details_uri");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return details;

	}

	/**
	 * Defaults to true, and unlike the other readers it lets exceptions propagate.
	 */
	public boolean isSipsSchemeEnabled() {
		return preferences.getPreferenceBooleanValue("useSipsScheme", true);
	}

	/**
	 * Falls back to UDP only when reading throws; a stored code outside 1 to 3 yields null.
	 */
	public Transport getSignalingTransport() {

		int transport = Transport.UDP.getValue();
		try {
			transport = preferences.getPreferenceIntegerValue("signaling_transport");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return Transport.fromValue(transport);
	}

	/**
	 * Public, so calling it again replaces the wrapper with a new one over the same application
	 * context.
	 */
	public void initPreferences() {
		preferences = new PreferencesProviderWrapper(context.getApplicationContext());
	}

	public boolean isDigestEnabled() {
		boolean enabled = false;
		try {
			enabled = preferences.getPreferenceBooleanValue("use_digest");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return enabled;
	}

	/**
	 * true both when the key is unset and when reading throws; addAccount stores the result as 1
	 * or 0.
	 */
	public boolean isAutoSendRtpVideoEnabled() {
		boolean enabled = true;
		try {
			enabled = preferences.getPreferenceBooleanValue("enable_auto_send_rtp_video", true);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return enabled;
	}

	public boolean isMwiEnabled() {
		boolean enabled = false;
		try {
			enabled = preferences.getPreferenceBooleanValue("use_mwi");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return enabled;
	}

	/**
	 * Any stored value other than "0" (case-insensitive) counts as on, so "1" and "2" both do. A
	 * null value throws inside the try and gives false.
	 */
	public boolean isSrtpEnabled() {
		boolean enabled = false;
		try {
			String srtpMode = preferences.getPreferenceStringValue("use_srtp");
			enabled = !srtpMode.equalsIgnoreCase("0");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return enabled;
	}

	public boolean isVideoEnabled() {
		boolean enabled = false;
		try {
			enabled = preferences.getPreferenceBooleanValue("use_video");
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
		return enabled;
	}

	public void release() {
		
	}

	/**
	 * The priority is stored as its decimal string under the codec name and band key. Exceptions,
	 * including one from a null codec, are only logged.
	 */
	public void setCodecPriority(Codec codec, String bandType, short priority) {

		try {
			preferences.setCodecPriority(codec.getName(), bandType, Short.toString(priority));
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * Sets the codec priority for both narrow band and wide band.
	 * 
	 * @param codec
	 *            the codec to change
	 * @param priority
	 *            priority value
	 */
	public void setCodecPriorityAll(Codec codec, short priority) {

		setCodecPriority(codec, narrowBandCodec, priority);
		setCodecPriority(codec, wideBandCodec, priority);
	}

	public void setAutoSendRtpVideo(boolean enable) {
		try {
			preferences.setPreferenceBooleanValue("enable_auto_send_rtp_video", enable);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	public void setSipsSchemeEnabled(boolean enable) {
		try {
			preferences.setPreferenceBooleanValue("useSipsScheme", enable);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}
	}

	/**
	 * Only values of -1 and above are stored, in both timeout keys; smaller values are ignored
	 * silently. Nothing here catches exceptions.
	 */
	public void setTransactionTimeout(int timeout) {
		if (timeout >= -1) {
			preferences.setPreferenceStringValue("tsx_ctd_timeout", String.valueOf(timeout));
			preferences.setPreferenceStringValue("tsx_btd_timeout", String.valueOf(timeout));
		}
	}

	/**
	 * Writes the interval to both the wifi and the mobile key of the given transport. A null
	 * transport throws NullPointerException at the switch.
	 */
	public void setKeepAliveInterval(Transport transport, int interval_sec) {
		switch (transport) {
		case UDP:
			preferences.setPreferenceStringValue("keep_alive_interval_wifi", String.valueOf(interval_sec));
			preferences.setPreferenceStringValue("keep_alive_interval_mobile", String.valueOf(interval_sec));
			break;
		case TCP:
			preferences.setPreferenceStringValue("tcp_keep_alive_interval_wifi", String.valueOf(interval_sec));
			preferences.setPreferenceStringValue("tcp_keep_alive_interval_mobile", String.valueOf(interval_sec));
			break;
		case TLS:
			preferences.setPreferenceStringValue("tls_keep_alive_interval_wifi", String.valueOf(interval_sec));
			preferences.setPreferenceStringValue("tls_keep_alive_interval_mobile", String.valueOf(interval_sec));
			break;

		default:
			break;
		}

	}

	public void setLicenseKey(String licenseKey) {

		try {
			preferences.setPreferenceStringValue("license_key", licenseKey);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}

	}

	public void setLicenseUserId(String licenseUserId) {

		try {
			preferences.setPreferenceStringValue("license_user_id", licenseUserId);
		} catch (Exception e) {
			Log.e("AbtoPhoneConfiguration", e.getMessage());
		}

	}

}
