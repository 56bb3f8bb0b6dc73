/*
 * Turns a content URI into a file-system path by reading the MediaStore DATA column, and cuts a
 * file extension out of a URL or path. Media documents become an _id query on the matching
 * MediaStore table, and external-storage documents map onto the storage directory. Every case that
 * cannot be resolved ends in null rather than an exception.
 */
package com.realsil.sdk.core.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.File;

/**
 * File helpers: the file-system path behind a picked URI, a file's extension, and whether it exists.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Resolves a document URI of the external-storage or media providers, or a content URI whose
     * provider reports the MediaStore DATA column, to a file-system path.
     *
     * @return the path, or null when the URI does not name a file on this device
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Only content URIs are resolved; a file URI gives null too, although its path is in the
        // URI itself.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // The id is type:rest, and limit 2 keeps any later colons in the rest; only
                // "primary" has a path here, so "primary:Download/a.bin" gives the external
                // storage directory plus "/Download/a.bin".
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without the DATA column gives index -1, which is answered as null
                // rather than passed to getString.
                return index == -1 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // Provider failures, such as a SecurityException when read permission is missing, are
            // logged and end as null.
            ZLogger.w("no path for " + uri + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * @return the text after the last '.' of the URL's or path's last segment, query and fragment
     * left out; "" when there is none
     */
    public static String getFileExtensionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int end = url.length();
        int fragment = url.indexOf('#');
        if (fragment >= 0) {
            end = fragment;
        }
        int query = url.indexOf('?');
        // A '?' after the '#' is part of the fragment, so it cuts only when it comes first:
        // "a/b.txt?x=1#y" ends the name at index 7, giving "txt".
        if (query >= 0 && query < end) {
            end = query;
        }
        // Searching back from end - 1 skips slashes in the query or fragment; with no slash the
        // name starts at 0.
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "fw.tar.bin" gives "bin"; a name ending in '.' gives "".
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /** The file's extension, as {@link #getFileExtensionFromUrl(String)}. */
    public static String getSuffix(String path) {
        return getFileExtensionFromUrl(path);
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
