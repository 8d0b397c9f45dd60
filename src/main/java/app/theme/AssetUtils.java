package app.theme;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dallevan.mikuweather.MainActivity;

/**
 * Copies bundled assets out to storage and packs them into zip archives; every asset read goes
 * through the given activity's AssetManager.
 */
public final class AssetUtils {

    /**
     * Mirrors an asset path onto the file system, recursing into directories. Example: assetPath
     * "weather_miku" with targetPath "/x/.data" copies asset "weather_miku/a/b" to "/x/.data/a/b".
     * Existing files are overwritten.
     */
    public static void copyAssets(MainActivity activity, String assetPath, String targetPath) throws IOException {
        String[] files = activity.getAssets().list(assetPath);
        if (files == null) {
            return;
        }
        // A path that lists no children is treated as a single file. Opening it fails with
        // IOException if no such asset exists.
        if (files.length == 0) {
            InputStream in = activity.getAssets().open(assetPath);
            try {
                File out = new File(targetPath);
                File parent = out.getParentFile();
                // A failed mkdirs is only logged; the FileOutputStream below then fails instead.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    Log.w("AssetUtils", "mkdirs failed: " + parent);
                }
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                in.close();
            }
        } else {
            File dir = new File(targetPath);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("AssetUtils", "mkdirs failed: " + targetPath);
            }
            for (String f : files) {
                copyAssets(activity, assetPath + "/" + f, targetPath + "/" + f);
            }
        }
    }

    /**
     * Adds every file under assetPath to the zip, named by zipPath plus the relative path, e.g.
     * "weather/a.png". Directories get no entry of their own, and an empty or missing path adds
     * nothing.
     */
    public static void addAssetsToZip(MainActivity activity, String assetPath, String zipPath, ZipOutputStream zos) throws IOException {
        String[] files = activity.getAssets().list(assetPath);
        if (files == null || files.length == 0) {
            return;
        }

        for (String f : files) {
            String fullPath = assetPath + "/" + f;
            String nextZipPath = zipPath + "/" + f;
            String[] sub = activity.getAssets().list(fullPath);

            if (sub != null && sub.length > 0) {
                addAssetsToZip(activity, fullPath, nextZipPath, zos);
            } else {
                addAssetFileToZip(activity, fullPath, nextZipPath, zos);
            }
        }
    }

    /**
     * Writes one asset as one entry; putNextEntry rejects a name already in the zip.
     */
    public static void addAssetFileToZip(MainActivity activity, String assetFilePath, String zipPath, ZipOutputStream zos) throws IOException {
        InputStream in = activity.getAssets().open(assetFilePath);
        try {
            zos.putNextEntry(new ZipEntry(zipPath));

            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        } finally {
            in.close();
        }
    }

    public static void deletePath(String path) {
        if (path == null) {
            return;
        }
        deleteRecursive(new File(path));
    }

    /**
     * Returns true when the path is already gone. Failures on children are ignored, but the
     * directory delete then fails and the result is false.
     */
    public static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * Removes one theme's and one clock's files under basePath, skipping missing ones. The preview
     * directory goes last, together with anything left in it.
     */
    public static void deleteThemeFiles(String basePath, String themeUuid, String clockId) {
        String dataRoot = basePath + "/MIUI/theme/.data";

        deletePath(dataRoot + "/content/clock_2x4/" + clockId + ".mrc");
        deletePath(dataRoot + "/content/theme/" + themeUuid + ".mrc");
        deletePath(dataRoot + "/meta/clock_2x4/" + clockId + ".mrm");
        deletePath(dataRoot + "/meta/theme/" + themeUuid + ".mrm");
        deletePath(dataRoot + "/preview/theme/" + themeUuid + "/preview_clock_2x4_0.png");
        deletePath(dataRoot + "/preview/theme/" + themeUuid);
    }

    /**
     * Builds the archive with the weather tree plus manifest.xml and theme_values.xml at its root.
     * The stream is closed even on failure, which leaves a partial file at the target.
     */
    public static void writeThemeZip(MainActivity activity, String picAsset, String clockAsset, String targetZipPath) throws IOException {
        File out = new File(targetZipPath);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w("AssetUtils", "mkdirs failed: " + parent);
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
        try {
            addAssetsToZip(activity, picAsset + "/weather", "weather", zos);
            addAssetFileToZip(activity, clockAsset + "/manifest.xml", "manifest.xml", zos);
            addAssetFileToZip(activity, clockAsset + "/theme_values.xml", "theme_values.xml", zos);
        } finally {
            zos.close();
        }
    }
}
