/*
 * Maps a Uri to a file path in order: file scheme, then document Uris from the external-storage or
 * media providers, then any content Uri. Each path that needs the database goes through queryData,
 * which reads the "_data" column of the first row.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File paths of the Uris that pickers and capture apps return.
 */
public class UriPathUtil {

    /**
     * file: Uris give their path; document Uris of external storage and of the media store, and
     * content: Uris with a "_data" column, give that file's path; anything else gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The limit of 2 keeps any later colons in the path part, e.g. "primary:DCIM/a:b.jpg"
            // gives "primary" and "DCIM/a:b.jpg".
            String[] idParts = DocumentsContract.getDocumentId(uri).split(":", 2);
            String authority = uri.getAuthority();
            // Only the primary volume is mapped; other volumes fall through to null.
            if ("com.android.externalstorage.documents".equals(authority) && "primary".equalsIgnoreCase(idParts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + idParts[1];
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // A type other than "image" or "video" is looked up in the audio table.
                Uri contentUri = "image".equals(idParts[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(idParts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The media document's id part is the row _id in that table, e.g. "image:42"
                // queries _id 42.
                return queryData(context, contentUri, "_id=?", new String[]{idParts[1]});
            }
            // Document Uris of any other provider give null.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryData(context, uri, null, null);
        }
        return null;
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            // Only the first row is read, and a null cursor or no rows gives null.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            // A failed query or a missing "_data" column is logged and gives null.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
