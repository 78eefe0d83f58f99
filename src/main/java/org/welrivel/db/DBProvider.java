/*
 * Opens SQLite lazily through the helper made in onCreate and maps each URI to a table, plus an
 * optional row id that is folded into the selection. query, insert, delete and update all go
 * through table, selection and selectionArgs, so every operation accepts the same URI forms. The
 * accounts table's columns come from ACCOUNT_PROJECTION, which the service also uses as its query
 * projection and AccountProfile reads by name.
 */
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SIP layer's storage, over SQLite: content://{PresenceState.authority}/{table}[/{_id}] for the
 * tables accounts, accounts_status, calllogs and messages. SipApplication constructs it and calls
 * onCreate itself.
 */
public class DBProvider extends ContentProvider {
    /**
     * _id must stay first: onCreate skips it when listing the other columns, which are created
     * without types.
     */
    public static final String[] ACCOUNT_PROJECTION = {"_id", "display_name", "transport", "acc_id",
            "reg_uri", "proxy", "active", "register_on_start", "behavior", "realm", "username",
            "password", "scheme", "use_digest", "wizard", "wizard_id", "mwi_enabled",
            "allow_contact_rewrite", "use_srtp", "contact_details", "contact_details_uri",
            "auto_send_rtp_video", "enabled"};
    private static final List<String> TABLES = Arrays.asList("accounts", "accounts_status", "calllogs", "messages");

    private final Context context;
    /**
     * Null until onCreate; every operation needs it, so onCreate must run before any of them.
     */
    private SQLiteOpenHelper helper;

    public DBProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(context, "sip.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLite accepts columns with no declared type, so these hold whatever
                // ContentValues stores.
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TextUtils.join(", ", Arrays.copyOfRange(ACCOUNT_PROJECTION, 1, ACCOUNT_PROJECTION.length)) + ")");
                db.execSQL("CREATE TABLE accounts_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, "
                        + "status_code INTEGER, status_text TEXT, expires INTEGER)");
                db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, "
                        + "remote_contact TEXT, date INTEGER, duration INTEGER, incoming INTEGER, status_code INTEGER, "
                        + "status_text TEXT, is_local_hangup INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, receiver TEXT, "
                        + "contact TEXT, date INTEGER, mime_type TEXT, body TEXT, read INTEGER, type INTEGER, "
                        + "status INTEGER, full_sender TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        // A path with no segments gives null, which TABLES does not contain, so it throws like an
        // unknown table.
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** A URI that ends in a row id narrows the selection to that row. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        // Parentheses keep an OR in the caller's selection from widening past the row.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        List<String> args = new ArrayList<String>();
        // The id comes first to match the _id=? that selection puts first: calllogs/7 with args
        // [3] becomes [7, 3] for _id=? AND (account_id=?).
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise the new
        // id is appended, e.g. calllogs plus 12 gives calllogs/12.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update and delete take the same narrowing, so a row URI affects at most that row.
        return helper.getWritableDatabase().update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }
}
