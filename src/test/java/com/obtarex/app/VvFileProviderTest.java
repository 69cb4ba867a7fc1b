/*
 * Drives VvFileProvider through a launched activity's ContentResolver: a capture-directory file is
 * written, read, queried for name and size, typed by extension and deleted through its content
 * URI, and names that would reach outside that directory are refused by open, query and delete
 * alike.
 */
package com.obtarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VvFileProviderTest {

    @Test
    public void captureFileGoesThroughTheRegisteredProvider() throws Exception {
        AppActivity activity = AppHost.launch();
        ContentResolver resolver = activity.getContentResolver();
        // getUriForFile maps a file in the capture directory to a URI under the provider's
        // registered authority, which the next line checks.
        Uri uri = VvFileProvider.getUriForFile(new File(VvFileProvider.getCaptureDir(activity), "shot.jpg"));
        assertEquals("com.obtarex.app.fileprovider", uri.getAuthority());

        byte[] photo = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(photo);
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("jpeg bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shot.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        // The type follows the extension alone, in either case; a.PNG does not have to exist to
        // answer image/png.
        assertEquals("image/png", resolver.getType(Uri.parse("content://com.obtarex.app.fileprovider/a.PNG")));
        assertEquals(1, resolver.delete(uri, null, null));
        // The second delete finds no file and answers 0 rows instead of failing.
        assertEquals(0, resolver.delete(uri, null, null));
    }

    @Test
    public void namesThatLeaveTheCaptureDirAreRefused() {
        ContentResolver resolver = AppHost.launch().getContentResolver();
        // A parent reference and percent-encoded forward and back slashes are each tried; decoding
        // them must not let the name leave the capture directory.
        for (String name : new String[]{"..", "a%2Fb", "a%5Cb"}) {
            Uri uri = Uri.parse("content://com.obtarex.app.fileprovider/" + name);
            try {
                resolver.openInputStream(uri).close();
                fail(name);
            } catch (FileNotFoundException expected) {
            } catch (Exception e) {
                throw new AssertionError(name, e);
            }
            // A refused name also gives a null cursor and zero deleted rows.
            assertNull(resolver.query(uri, null, null, null, null));
            assertEquals(0, resolver.delete(uri, null, null));
        }
    }
}
