/*
 * Serves downloaded APK files read-only from an "updates" folder under the app's external files
 * directory, or under internal files when external storage is unavailable. Only openFile does real
 * work; getType always reports the APK MIME type, and the other operations do nothing.
 */
package com.brarerex.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 以只读方式提供 updates 目录下已下载的 APK 文件。 */
public class UpdateProvider extends ContentProvider {

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only the last path segment is used, and it must end in ".apk" and contain no slash or
        // backslash.
        if (name == null || name.contains("/") || name.contains("\\") || !name.endsWith(".apk"))
            throw new FileNotFoundException("bad name");
        File base = getContext().getExternalFilesDir(null);
        if (base == null) base = getContext().getFilesDir();
        File f = new File(new File(base, "updates"), name);
        // A name that is not an existing regular file, such as a directory, is reported as not
        // found.
        if (!f.isFile()) throw new FileNotFoundException(name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public int delete(Uri uri, String sel, String[] a) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
