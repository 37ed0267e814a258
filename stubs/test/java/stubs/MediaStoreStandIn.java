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
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { // the file of the row it took
        MatrixCursor row = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        row.addRow(new Object[]{last.getAsString(MediaStore.MediaColumns.DATA)});
        return row;
    }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { last = v; return ContentUris.withAppendedId(u, 1); }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
