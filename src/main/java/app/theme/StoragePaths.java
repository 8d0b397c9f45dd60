package app.theme;

import android.os.Build;
import android.os.Environment;

public final class StoragePaths {
    /**
     * Read once when the class loads, unlike getThemeFilesDir, which reads the storage root on
     * each call.
     */
    public static final String externalDir = Environment.getExternalStorageDirectory().getPath();

    public static String getThemeFilesDir() {
        String base = Environment.getExternalStorageDirectory().getPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the path carries a zero-width space after "Android/"
            return base + "/Android/\u200bdata/com.android.thememanager/files";
        } else {
            return base + "/Android/data/com.android.thememanager/files";
        }
    }
}
