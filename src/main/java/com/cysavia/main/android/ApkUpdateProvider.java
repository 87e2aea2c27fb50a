/*
 * Serves one read-only file through a content URI. openFile checks the URI and the mode, then
 * opens the file whose location MobileUpdateClient.verifiedFile gives. getType reports the package
 * MIME type for that same URI. query returns no cursor, and insert, update and delete throw.
 */
package com.cysavia.main.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Hands the verified update to the Android installer: the one URI it serves, read-only, is the
 * file that MobileUpdateClient saved after verification.
 */
public final class ApkUpdateProvider extends ContentProvider {
    /**
     * Any other URI, even one that differs only in its path, is refused by openFile and gets a
     * null type from getType.
     */
    static final Uri URI = Uri.parse("content://com.cysavia.main.android.update/verified-update.apk");
    private static final String TYPE = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!URI.equals(uri)) throw new FileNotFoundException(uri.toString());
        // Only the exact mode "r" passes, so "w", "rw" or "rwt" fail and no caller can change the
        // saved file through this provider.
        if (!"r".equals(mode)) throw new SecurityException("Somente leitura.");
        return ParcelFileDescriptor.open(MobileUpdateClient.verifiedFile(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return URI.equals(uri) ? TYPE : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
