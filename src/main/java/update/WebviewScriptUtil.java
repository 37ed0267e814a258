/*
 * Copies each entry of the bundled widget.zip asset into the widget directory. It makes folders as
 * needed and overwrites files already there.
 */
package update;

import android.content.Context;

import com.pelronor.hybird.md.engine.util.StorageDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import log.AppLogger;

/**
 * Unpacks the widget shipped as assets/widget.zip into the widget directory.
 */
public class WebviewScriptUtil {

    /** @return true when widget.zip was unpacked completely into StorageDirs.getWidgetDir */
    public static boolean checkUpdate(Context context) {
        File widgetDir = StorageDirs.getWidgetDir(context);
        try {
            ZipInputStream zip = new ZipInputStream(context.getAssets().open("widget.zip"));
            try {
                byte[] buffer = new byte[8192];
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File target = new File(widgetDir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Parent folders are made here as well, since an archive need not list a
                    // directory entry before its files.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // Copies in 8 KB chunks until read returns -1 at the end of the current
                        // entry.
                        for (int n; (n = zip.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        // Closed in finally, so a failed copy does not leave the file open.
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (IOException e) {
            AppLogger.error("widget.zip not unpacked: " + e);
            return false;
        }
    }
}
