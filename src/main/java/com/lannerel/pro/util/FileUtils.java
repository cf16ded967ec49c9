package com.lannerel.pro.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Paths come back as text, and "error" stands for a folder or file that can't be
 * used, as the activities expect.
 */
public class FileUtils {

    /** The app's external files folder when pref UseExternalStorage is set, else its internal one. */
    public static String getStorageDir(Context context) {
        boolean useExternal = context.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("UseExternalStorage", false);
        File dir = useExternal ? context.getExternalFilesDir(null) : context.getFilesDir();

        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return "error";
        }

        return dir.getAbsolutePath();
    }

    /** The folder name inside dir, made when missing. */
    public static String getSubDir(String dir, String name) {
        File subDir = new File(dir, name);

        if (!subDir.isDirectory() && !subDir.mkdirs()) {
            return "error";
        }

        return subDir.getAbsolutePath();
    }

    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "error";
        }
    }

    public static boolean writeFile(String path, String text) {
        return write(path, text, false);
    }

    public static boolean appendToFile(String path, String text) {
        return write(path, text, true);
    }

    private static boolean write(String path, String text, boolean append) {
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();

        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getAbsolutePath());
            }
        }

        return dir.delete();
    }
}
