/*
 * Resolves the app's storage directories from one base path fixed when the class loads. That path
 * is a package-named folder on external storage when it is mounted, otherwise the internal files
 * directory. Several getters return the base path itself, while others create a named subfolder
 * under it on first request. The widget directory is resolved separately against the external
 * storage root. Other helpers report free external space and delete files from the base directory.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.File;

public class StorageDirs {

	private final static String EXP_DIR_NAME = "exp";
	//volley缓存目录
    public final static String VOLLEY_DIR_NAME = "volley";
    public final static String APK_FILE_NAME = "local.apk";

    // filesDir must be set before rootDir, which falls back to it
    private static String filesDir = MDApplication.getContext().getFilesDir().getPath();
    /**
     * This is computed once at class initialization from MDApplication's context, so that context
     * must exist before first use. Later mount or unmount changes are not picked up.
     */
    private static String rootDir = getAppStorageDir(MDApplication.getContext()).getPath();
    
    /**
     * The volley, data, download, temp and root getters all resolve to this same base directory.
     */
    public static  File getVolleyDir(Context context) {
        return new File(getBasePath());
    }
    
    public static File getDataDir(Context context){
    	return new File(getBasePath());
    }
    
    /**
     * Subfolder getters build on the base path and create the folder, with any missing parents,
     * when it is absent.
     */
    public static File getPhotoImgComDir(Context context) {
		File rootFilePath = new File(getBasePath());
		File resultDir = null;
		if (rootFilePath != null) {
			resultDir = new File(rootFilePath, "photoImgCom");
			if (!resultDir.exists()) {
				resultDir.mkdirs();
			}
		}
		return resultDir;
	}
    
    public static File getDownloadDir(Context context){
        return new File(getBasePath());
    }

    public static File getPhotoImgDir(Context context) {
        File rootFilePath = new File(getBasePath());
        File resultDir = null;
        if (rootFilePath != null) {
            resultDir = new File(rootFilePath, "photoImg");
            if (!resultDir.exists()) {
                resultDir.mkdirs();
            }
        }
        return resultDir;
    }

    public static File getVideoDir(Context context) {
        File rootFilePath = new File(getBasePath());
        File resultDir = null;
        if (rootFilePath != null) {
            resultDir = new File(rootFilePath, "video");
            if (!resultDir.exists()) {
                resultDir.mkdirs();
            }
        }
        return resultDir;
    }
    
    public static File getTempDir(Context context){
    	return new File(getBasePath());
    }

    public static File getApkDir(Context context){
        File rootFilePath = new File(getBasePath());
        File resultDir = null;
        if (rootFilePath != null) {
            resultDir = new File(rootFilePath, "apk");
            if (!resultDir.exists()) {
                resultDir.mkdirs();
            }
        }
         return resultDir;
    }
    
    public static File getRootDir(Context context){
      return new File(getBasePath());
    }



    /**
     * @return External Storage, or /mnt/sdcard2 if there is no mounted external
     *         one, or null if neither exists
     */
    public static File getExternalStorageDir() {
        File sdCardDir = null;
        // When primary external storage is not mounted, /mnt/sdcard2 is tried as a secondary card;
        // null means neither is available.
        if (isExternalStorageMounted()) {
            sdCardDir = Environment.getExternalStorageDirectory();
        } else {
            File sdCard2 = new File("/mnt/sdcard2");
            if(sdCard2.exists()){
            	sdCardDir = new File("/mnt/sdcard2");
            }
        }
        return sdCardDir;
    }

    /**
     * Returns the app's storage dir named after the package on external storage,
     * or the internal files dir when external storage is not mounted.
     * 如果存在SD卡, 需要外部储存读取权限
     */
    private static File getAppStorageDir(Context context) {
        File dir;
        // The external folder named after the package is created on demand. getExternalStorageDir
        // returns the primary external directory here because the mounted state was just checked.
        if (isExternalStorageMounted()) {
            File storageRoot = getExternalStorageDir();
            String packageName = context.getPackageName();
            dir = new File(storageRoot, packageName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            dir = getInternalFilesDir(context);
        }
        return dir;
    }

    public static String getBasePath() {
        return rootDir;
    }

    public static File getWidgetDir(Context context) {
        // This resolves against the external root, not the base path, so it stays on external
        // storage even when the base fell back to internal. If no external directory exists, the
        // parent is null and the File becomes the relative path of the package name plus /widget.
        File sdCard = getExternalStorageDir();
        String dir = context.getPackageName() + "/widget";
        File appPath = new File(sdCard, dir);
        if (!appPath.exists()) {
            appPath.mkdirs();
        }
        return appPath;
    }

    public static File getInternalWidgetDir(Context context) {
      // Unlike getWidgetDir, this does not create the folder. The leading slash in the child is
      // still resolved under filesDir.
      return new File(filesDir, "/widget");

    }


    public static boolean isExternalStorageMounted() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    // The app's internal files directory
    public static File getInternalFilesDir(Context context) {
        return new File(filesDir);
    }

    public static float getAvailableSpaceMb() {
        // This requires an external directory, since the StatFs path comes from
        // getExternalStorageDir. blockSize and availableBlocks are longs, so their product does
        // not overflow int on large volumes.
        StatFs stat = new StatFs(getExternalStorageDir().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Example: 4096-byte blocks × 300000 available = 1,228,800,000 bytes → 1171.875.
        return (blockSize * availableBlocks) / 1024f / 1024f;
    }
    
    public static void clearDownloadDir(Context context){
       File  dir = getDownloadDir(context);
       // This deletes entries directly inside the base directory. File.delete fails on non-empty
       // subfolders, so populated folders such as photoImg remain. list() returns null if the
       // directory is missing, so it must exist.
       String names[] = dir.list();
       for(String name : names){
           File file = new File(dir, name);
           if(file.exists()){
               file.delete();
           }
       }
    }
    
    public static void deleteDownloadFile(String fname, Context context){
        File  dir = getDownloadDir(context);
        // A missing file is ignored.
        File file = new File(dir, fname);
        if(file.exists()){
            file.delete();
        }
     }
    
    public static void clearDataDir(Context context){
    	File  dir = getDataDir(context);
    	// This is the same base directory as clearDownloadDir, so the two calls have the same
    	// effect.
    	String names[] = dir.list();
    	for(String name : names){
    		File file = new File(dir, name);
    		if(file.exists()){
    			file.delete();
    		}
    	}
    }

	public static File getExpDir(Context context) {
		File rootFilePath = new File(getBasePath());
		File resultDir = null;
		if (rootFilePath != null) {
			// The EXP_DIR_NAME subfolder is created on first request, like the other subfolder
			// getters.
			resultDir = new File(rootFilePath, EXP_DIR_NAME);
			if (!resultDir.exists()) {
				resultDir.mkdirs();
			}
		}
		return resultDir;
	}

}
