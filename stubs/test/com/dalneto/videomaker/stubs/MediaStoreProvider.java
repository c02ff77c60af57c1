// Stand-in for the phone's media store (authority "media"): keeps the audio rows it is given in an
// SQLite table and answers insert and query for MediaStore.Audio.Media.EXTERNAL_CONTENT_URI. Tests
// and StartApp register it with Robolectric.buildContentProvider(..).create("media").
package com.dalneto.videomaker.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.TITLE + " TEXT, "
                + Media.ARTIST + " TEXT, " + Media.DATA + " TEXT, " + Media.DISPLAY_NAME + " TEXT, "
                + Media.DURATION + " INTEGER, " + Media.IS_MUSIC + " INTEGER)");
        return true;
    }

    private static void check(Uri uri) {
        // Only the external audio URI is served; the real media store also answers images, video
        // and other URIs.
        if (!uri.equals(Media.EXTERNAL_CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting and updating throw here, while the real media store carries them out.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
