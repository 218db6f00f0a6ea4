package com.gartador.stocktrader.ui.isl.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The platform's media store as far as the app's downloads use it (Robolectric has none): a new entry under
 * content://media/external/file/N backed by a file in the app's cache, opened for writing without truncation as
 * the platform's media provider does.
 */
public final class MediaStoreFiles extends ContentProvider {

    /** Registers the media store for the running test. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreFiles.class, "media");
    }

    private long next;

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri entry = ContentUris.withAppendedId(uri, ++next);
        try {
            file(entry).createNewFile();
        } catch (IOException e) {
            return null;
        }
        return entry;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int flags = ParcelFileDescriptor.parseMode(mode) & ~ParcelFileDescriptor.MODE_TRUNCATE;
        return ParcelFileDescriptor.open(file(uri), flags);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return file(uri).exists() ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }
}
