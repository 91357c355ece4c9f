/*
 * Exposes the login table of the shared login database to other apps through a provider whose
 * authority is the package name plus ".info.provider". Only the "login" path matches; query,
 * insert, delete and update run directly on the single writable database opened in onCreate. Any
 * other URI throws IllegalArgumentException, and successful writes notify observers of the URI.
 * ServerLoginDataHelper fills the table by deleting all rows and inserting one row per saved
 * server.
 */
package com.velveza.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velveza.log.LogTool;
import com.velveza.share.ShareLoginDatabase;

/**
 * A ContentProvider to provide the database to share with another app.
 */
public class InfoContentProvider extends ContentProvider {

    /**************************************************************************************/
    //region - members
    /**************************************************************************************/
    public static final String TAG = "InfoContentProvider";
    public static final int LOGIN_URI_CODE = 0;
    private UriMatcher mUriMatcher;
    private SQLiteDatabase mLoginDatabase;
    //endregion

    /**************************************************************************************/
    //region - public methods
    /**************************************************************************************/
    /**
     * The Android system calls this method at app startup time. It is called in
     * system thread so this method must NOT be blocking.
     */
    @Override
    public boolean onCreate() {

        // Without a context neither the authority nor the database can be built, so creation stops
        // with an exception instead of leaving the matcher null.
        if (getContext() == null) {
            LogTool.showLog("e", TAG, "onCreate error by context is null.");
            throw new NullPointerException("Context is null.");
        }

        // ServerLoginDataHelper builds its URIs from the package name in the same way, so the two
        // must change together.
        final String authority = getContext().getPackageName() + ".info.provider";

        // NO_MATCH as the root code makes every URI other than the login path fall to the default
        // branches, which throw.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, "login", LOGIN_URI_CODE);

        // Opened once here and kept open for the provider's lifetime, shared by every query and
        // write below.
        mLoginDatabase = new ShareLoginDatabase(getContext()).getWritableDatabase();

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String mSelection, String[] mSelectionArgs, String sortOrder) {

        Cursor cursor;
        // Projection, selection, arguments and sort order pass through unchanged to the login
        // table; the returned cursor is open, and the caller must close it.
        switch (mUriMatcher.match(uri)) {
            case LOGIN_URI_CODE:
                LogTool.showLog("e", TAG, "query success");
                cursor = mLoginDatabase.query(
                        "login",                  // The table to query
                        projection,               // The array of columns to return (pass null to get all)
                        mSelection,               // The columns for the WHERE clause
                        mSelectionArgs,           // The values for the WHERE clause
                        null,                     // don't group the rows
                        null,                     // don't filter by row groups
                        sortOrder,                // The sort order
                        null
                );
                break;

            default:
                LogTool.showLog("e", TAG, "query error by uri is not match");
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return cursor;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        switch (mUriMatcher.match(uri)) {
            case LOGIN_URI_CODE:
                // SQLiteDatabase.insert returns the new row id, or -1 on error; only a positive id
                // counts as success, and the given URI is returned rather than one naming the new
                // row.
                long id = mLoginDatabase.insert("login", null, values);

                if (id > 0) {

                    // Observers of the login URI are told only when a row was actually written.
                    if (getContext() != null)
                        getContext().getContentResolver().notifyChange(uri, null);

                    LogTool.showLog("e", TAG, "insert success");
                    return uri;

                } else {
                    LogTool.showLog("e", TAG, "insert failed");
                    return null;
                }
            default:
                LogTool.showLog("e", TAG, "insert error by uri is not match");
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int deletedLogin = 0;
        switch (mUriMatcher.match(uri)) {
            case LOGIN_URI_CODE:
                // A null selection deletes every row and returns the count, which is how
                // ServerLoginDataHelper clears the table before export.
                deletedLogin = mLoginDatabase.delete("login",selection,selectionArgs);
                if (deletedLogin > 0) {

                    if (getContext() != null)
                        getContext().getContentResolver().notifyChange(uri, null);

                    LogTool.showLog("e", TAG, "delete success");

                } else {
                    // Zero deleted rows is only logged and 0 is returned, so clearing an already
                    // empty table is not an error.
                    LogTool.showLog("e", TAG, "delete failed");
                }
                break;
            default:
                LogTool.showLog("e", TAG, "delete error by uri is not match");
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return deletedLogin;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updatedLogin = 0;
        switch (mUriMatcher.match(uri)) {
            case LOGIN_URI_CODE:
                // Returns the number of rows changed, which is zero when the selection matches
                // nothing; observers are notified only when it is positive.
                updatedLogin = mLoginDatabase.update("login", values, selection, selectionArgs);
                if (updatedLogin > 0) {

                    if (getContext() != null)
                        getContext().getContentResolver().notifyChange(uri, null);

                    LogTool.showLog("e", TAG, "update success");

                } else {
                    LogTool.showLog("e", TAG, "update failed");
                }
                break;
            default:
                LogTool.showLog("e", TAG, "update error by uri is not match");
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return updatedLogin;
    }

    //endregion
}
