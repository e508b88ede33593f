package com.norraria.lib.model;

import android.content.Context;

import com.norraria.GridApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's file locations. They are on external storage, so other apps can open the cached
 * files and the camera can write into the uploads folder.
 */
public class FileProxy {

    /**
     * A mounted storage volume; path is its root folder.
     */
    public static class StorageInfo {
        public String path;

        public StorageInfo(String path) {
            this.path = path;
        }
    }

    private static Context context() {
        return GridApplication.getGlobalContext();
    }

    /**
     * Downloaded files, thumbnails and the DataEngine files. Created again when it was deleted.
     */
    public static File getCacheRoot() {
        return context().getExternalCacheDir();
    }

    public static File getStorageRoot() {
        return context().getExternalFilesDir(null);
    }

    /**
     * Files made in the app (photos, videos, doodles, texts, memos) wait here until uploaded.
     */
    public static File getUploadsFolder() {
        File folder = new File(getStorageRoot(), "uploads");
        folder.mkdirs();
        return folder;
    }

    public static File getLogFile() {
        return new File(getStorageRoot(), "log.txt");
    }

    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * The total length of the files under dir.
     */
    public static long dirSize(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? dirSize(child) : child.length();
            }
        }
        return size;
    }

    /**
     * One entry per mounted volume, the primary one first. The root of a volume is the part of its
     * app folder before "/Android/".
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        for (File dir : context().getExternalFilesDirs(null)) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                list.add(new StorageInfo(path.substring(0, path.indexOf("/Android/"))));
            }
        }
        return list;
    }
}
