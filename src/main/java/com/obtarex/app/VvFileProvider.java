/*
 * Serves camera capture files from cacheDir/camera_capture as content URIs under one authority.
 * getUriForFile puts only the file name into the URI. Each of openFile, query and delete calls
 * resolveSafeFile, which maps the last path segment back into that directory and rejects names
 * containing "..", "/" or "\". insert and update change nothing.
 */
package com.obtarex.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 相机拍摄专用 ContentProvider（替代 androidx.core.content.FileProvider）。
 *
 * <p>仅支持本 App 内部 cacheDir/camera_capture 子目录；文件名作为 URI 最后一段 path 透传，
 * 防 path traversal（拒含 ..、/ 或 \）。</p>
 *
 */
public class VvFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.obtarex.app.fileprovider";
    /** 相机拍摄文件存放子目录（相对 cacheDir）。 */
    private static final String SUBDIR = "camera_capture";

    /**
     * 返回拍照文件目录（cacheDir/camera_capture），不存在时创建。
     * 落在此目录下的文件才能被本 Provider 解析。
     */
    public static File getCaptureDir(Context ctx) {
        // Uses the directory if it already exists and otherwise creates it. The result of mkdirs
        // is not checked.
        File dir = new File(ctx.getCacheDir(), SUBDIR);
        if(!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 为 capture 目录中的文件生成 content Uri。 */
    public static Uri getUriForFile(File file) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(file.getName())
            .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File resolveSafeFile(Uri uri) throws FileNotFoundException {
        Context ctx = getContext();
        if(ctx == null || uri == null) throw new FileNotFoundException("Missing context or uri");
        String name = uri.getLastPathSegment();
        // Any separator or ".." in the name is refused, so the resolved file is always a direct
        // child of the capture directory.
        if(name == null || name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\")) {
            throw new FileNotFoundException("Invalid capture filename");
        }
        return new File(getCaptureDir(ctx), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolveSafeFile(uri);
        // A null mode is treated as read-only "r". parseMode throws IllegalArgumentException for
        // an unrecognised mode string.
        int m = ParcelFileDescriptor.parseMode(mode == null ? "r" : mode);
        // 写入模式下，确保父目录存在
        if((m & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 || (m & ParcelFileDescriptor.MODE_READ_WRITE) != 0) {
            File p = f.getParentFile();
            if(p != null && !p.exists()) p.mkdirs();
        }
        return ParcelFileDescriptor.open(f, m);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri == null ? "" : uri.getLastPathSegment();
        // The match ignores case, so x.PNG is reported as image/png, and every other name,
        // including a missing one, is image/jpeg.
        if(name != null && name.toLowerCase().endsWith(".png")) return "image/png";
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File f;
        try {
            f = resolveSafeFile(uri);
        } catch(FileNotFoundException e) {
            // 文件名不合法或缺少 context / uri
            return null;
        }
        // With no projection, the cursor reports the display name and the size.
        if(projection == null || projection.length <= 0) {
            projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        // Exactly one row is returned. Requested columns other than DISPLAY_NAME and SIZE stay
        // null, and a file that does not exist reports size 0.
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for(int i = 0; i < projection.length; i++) {
            if(OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if(OpenableColumns.SIZE.equals(projection[i])) row[i] = f.exists() ? f.length() : 0L;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // 删除 capture 目录中的对应文件，成功返回 1
        try {
            File f = resolveSafeFile(uri);
            // Returns 1 only when the file existed and was removed, and 0 otherwise.
            return f.exists() && f.delete() ? 1 : 0;
        } catch(FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
