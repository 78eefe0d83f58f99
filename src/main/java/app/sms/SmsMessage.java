/*
 * Models a single SMS message as it moves between a content provider's column form and plain
 * fields. A row enters through the Cursor constructor, which copies the current row into
 * ContentValues and hands it to applyValues, and toContentValues writes every field back under the
 * same column names. The static URIs stay null until initUris runs with a Context. Messages sort
 * by date.
 */
package app.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public class SmsMessage implements Comparable<SmsMessage> {

	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_RECEIVER = "receiver";
	public static final String COLUMN_CONTACT = "contact";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_MIME_TYPE = "mime_type";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_FULL_SENDER = "full_sender";

	/**
	 * Null until initUris runs, so callers must initialize before building queries with it.
	 */
	public static Uri messagesUri = null;
	public static Uri messagesPrefixUri = null;

	private String sender;
	private String receiver;
	private String contact;
	private String body;
	private String mimeType;
	private long date;
	private int type;
	/**
	 * Stays -1 unless a status column is applied, and toContentValues then writes -1.
	 */
	private int status = -1;
	private boolean read = false;
	private String fullSender;

	/**
	 * The cursor must already sit on a row; columns that are absent or null leave the field
	 * defaults in place.
	 */
	public SmsMessage(Cursor cursor) {
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		applyValues(values);
	}

	/**
	 * The null check makes only the first call do work; PresenceState.initialize runs before the
	 * authority is read so both URIs are built from it.
	 */
	public static void initUris(Context context) {
		if (SmsMessage.messagesUri == null) {
			PresenceState.initialize(context);
			messagesUri = Uri.parse("content://" + PresenceState.authority
					+ "/messages");
			// Same path as messagesUri with a trailing slash.
			messagesPrefixUri = Uri.parse("content://" + PresenceState.authority
					+ "/messages/");

			Uri.parse("content://" + PresenceState.authority + "/thread");
			Uri.parse("content://" + PresenceState.authority + "/thread/");
		}
	}

	public SmsMessage(String sender, String receiver, String contact,
			String body, String mimeType, long date, int type, String fullSender) {
		this.sender = sender;
		this.receiver = receiver;
		this.contact = contact;
		this.body = body;
		this.mimeType = mimeType;
		this.date = date;
		this.type = type;
		this.fullSender = fullSender;
	}

	@Override
	public int compareTo(SmsMessage message) {
		// Long.compare keeps the sign right where subtracting two longs could overflow; dates 5
		// and 9 give a negative result, so the earlier message sorts first.
		return Long.compare(date, message.getDate());
	}

	/**
	 * Works as a partial update: only keys present with a non-null value overwrite a field, so
	 * values holding just read=1 set read and leave every other field as it was.
	 */
	public final void applyValues(ContentValues values) {
		String tempSender = values.getAsString(COLUMN_SENDER);
		if (tempSender != null) {
			sender = tempSender;
		}

		String tempReceiver = values.getAsString(COLUMN_RECEIVER);
		if (tempReceiver != null) {
			receiver = tempReceiver;
		}

		String tempContact = values.getAsString(COLUMN_CONTACT);
		if (tempContact != null) {
			contact = tempContact;
		}

		String tempBody = values.getAsString(COLUMN_BODY);
		if (tempBody != null) {
			body = tempBody;
		}

		String tempMimeType = values.getAsString(COLUMN_MIME_TYPE);
		if (tempMimeType != null) {
			mimeType = tempMimeType;
		}

		Long tempDate = values.getAsLong(COLUMN_DATE);
		if (tempDate != null) {
			date = tempDate;
		}

		Integer tempType = values.getAsInteger(COLUMN_TYPE);
		if (tempType != null) {
			type = tempType;
		}

		Integer tempStatus = values.getAsInteger(COLUMN_STATUS);
		if (tempStatus != null) {
			status = tempStatus;
		}

		Integer tempRead = values.getAsInteger(COLUMN_READ);
		if (tempRead != null) {
			// Any nonzero integer counts as read, so 2 gives true just as 1 does.
			read = (tempRead != 0);
		}

		String tempFullSender = values.getAsString(COLUMN_FULL_SENDER);
		if (tempFullSender != null) {
			fullSender = tempFullSender;
		}

		// The id is read but not stored
		Long id = values.getAsLong("id");
		if (id != null) {
			id.longValue();
		}
	}

	public String getBody() {
		return body;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SENDER, sender);
		values.put(COLUMN_RECEIVER, receiver);
		values.put(COLUMN_CONTACT, contact);
		values.put(COLUMN_BODY, body);
		values.put(COLUMN_MIME_TYPE, mimeType);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_STATUS, status);
		// Written as a Boolean, unlike the integer form applyValues reads it in.
		values.put(COLUMN_READ, read);
		values.put(COLUMN_FULL_SENDER, fullSender);
		return values;
	}

	public long getDate() {
		return this.date;
	}

	public String getReceiver() {
		return receiver;
	}

	/**
	 * Changes only this object; the new flag reaches storage only through toContentValues.
	 */
	public void setRead(boolean isRead) {
		this.read = isRead;
	}
}
