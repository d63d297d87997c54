/*
 * Tests the content provider at authority com.brarerex.client.updates, which serves files from the
 * "updates" folder under the app's external files directory. An .apk there opens read-only with
 * the package MIME type, while other names, traversal names and missing files fail with
 * FileNotFoundException.
 */
package com.brarerex.client;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private File updates() { File dir = new File(app.getExternalFilesDir(null), "updates"); dir.mkdirs(); return dir; }

    /**
     * Uri.encode escapes '/' and '\', so a traversal name arrives as one path segment and the
     * provider's own check must reject it.
     */
    private static Uri uri(String name) { return Uri.parse("content://com.brarerex.client.updates/" + Uri.encode(name)); }

    @Test public void servesADownloadedApkReadOnly() throws Exception {
        Files.write(new File(updates(), "x.erp-2.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri("x.erp-2.apk")));
        // Asked for "rw", the descriptor still reads but refuses a write, so the requested mode
        // grants no write access.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri("x.erp-2.apk"), "rw")) {
            assertArrayEquals(new byte[]{'P', 'K', 3, 4}, new FileInputStream(fd.getFileDescriptor()).readAllBytes());
            assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
        }
    }

    @Test public void refusesOtherNamesAndMissingFiles() throws Exception {
        Files.write(new File(updates(), "notes.txt").toPath(), new byte[]{1});
        // outside.apk really exists above updates, so the traversal names fail by the provider's
        // check, not for lack of a file.
        Files.write(new File(app.getExternalFilesDir(null), "outside.apk").toPath(), new byte[]{1});
        for (String name : new String[]{"notes.txt", "..\\outside.apk", "../outside.apk", "missing.apk"})
            assertThrows(name, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri(name), "r"));
    }
}
