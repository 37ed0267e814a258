package resource;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.StorageDirs;

import java.io.File;

/**
 * Where the local widget (local-widget mode) lives: the app's internal files/widget folder.
 */
public class WidgetPathProvider {

    public static String getLocalWidgetPath() {
        return StorageDirs.getInternalWidgetDir(MDApplication.getContext()).getPath();
    }

    /** True when the local widget folder holds a config.json. */
    public static boolean hasWidgetResources() {
        // Only config.json is checked; no other file has to exist.
        return new File(getLocalWidgetPath(), "config.json").exists();
    }
}
