// Stand-in for the device's media store (as API 28 apps see it): takes the file (_data) a camera writes,
// and tells it (query) to whoever writes or reads that row.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreStandIn extends ContentProvider {
    public ContentValues last;

    public boolean onCreate() { return true; }
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { // the file of the row it took
        // URI, projection and selection are ignored here, whereas the real media store filters by
        // them.
        MatrixCursor row = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        row.addRow(new Object[]{last.getAsString(MediaStore.MediaColumns.DATA)});
        return row;
    }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { last = values; return ContentUris.withAppendedId(uri, 1); }
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
