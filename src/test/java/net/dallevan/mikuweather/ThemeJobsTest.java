/*
 * Robolectric tests for the install and remove jobs that the buttons and menu start in the
 * background. Each test grants or requests storage permission, triggers an action, and then polls
 * with awaitToast until the running total of toasts is reached; each finished job shows one toast
 * and closes its progress dialog. Results are checked on disk in both places from places().
 * Installed files are compared byte for byte with the app's assets, and the clock archive's
 * contents with the variant that the radio group and check box choose.
 */
package net.dallevan.mikuweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.theme.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeJobsTest {
    /**
     * Identifiers used as file names in the installed meta, preview and content directories.
     */
    private static final String MIKU_UUID = "7e93299e-baad-4a7c-a430-e2bdaba9036b";
    private static final String MIKU_CLOCK = "7f302c3c-c3e6-48a5-adde-c6015477b275";

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static MainActivity launchWithPermission() throws Exception {
        grantStorage();
        return MainActivityTest.launch();
    }

    /** Waits for the background task behind the toasts, then returns the latest toast's text. */
    private static String awaitToast(int count) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, and idles the main looper
        // each round so that toasts posted from the worker thread are delivered. count is
        // cumulative within a test, so a second job waits for 2.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, ShadowToast.shownToastCount());
        // By the time the toast appears, the job must also have dismissed its progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] asset(MainActivity activity, String path) throws IOException {
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static String[] places() {
        // The same tree is written under the external directory and under the theme files
        // directory, and every disk check runs over both.
        return new String[] {StoragePaths.externalDir + "/MIUI/theme/.data", StoragePaths.getThemeFilesDir() + "/MIUI/theme/.data"};
    }

    /** Checks that both installed Miku archives hold pic_miku's weather images and the given clock variant. */
    private static void assertMikuClock(MainActivity activity, String variant) throws IOException {
        for (String place : places()) {
            try (ZipFile zip = new ZipFile(place + "/content/clock_2x4/" + MIKU_CLOCK + ".mrc")) {
                Map<String, byte[]> entries = new HashMap<>();
                // Reads every entry into memory so that the name set is compared whole: an extra
                // or a missing entry fails the check, not just a wrong byte.
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
                }
                assertEquals(Set.of("manifest.xml", "theme_values.xml", "weather/weather_0.png",
                        "weather/weather_1.png", "weather/weather_2.png"), entries.keySet());
                // Only weather_2 is compared by content; the other weather images are checked by
                // name only.
                assertArrayEquals(asset(activity, "pic_miku/weather/weather_2.png"), entries.get("weather/weather_2.png"));
                assertArrayEquals(asset(activity, variant + "/manifest.xml"), entries.get("manifest.xml"));
                assertArrayEquals(asset(activity, variant + "/theme_values.xml"), entries.get("theme_values.xml"));
            }
        }
    }

    @Test
    public void applyMikuInstallsIntoBothPlaces() throws Exception {
        MainActivity activity = launchWithPermission();
        // The right layout with the city box ticked must yield the clock_time_left variant, which
        // is asserted at the end.
        activity.radioGroup.check(R.id.radio_right);
        activity.checkBox.setChecked(true);
        activity.mikuButton.performClick();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.toast_installing), shadowOf(progress).getMessage().toString());
        assertEquals(activity.getString(R.string.toast_done), awaitToast(1));
        for (String place : places()) {
            for (String file : new String[] {"meta/theme/" + MIKU_UUID + ".mrm", "meta/clock_2x4/" + MIKU_CLOCK + ".mrm",
                    "preview/theme/" + MIKU_UUID + "/preview_clock_2x4_0.png"}) {
                assertArrayEquals(asset(activity, "weather_miku/" + file), Files.readAllBytes(Path.of(place, file)));
            }
        }
        assertMikuClock(activity, "clock_time_left");
    }

    @Test
    public void layoutAndCityChooseTheClockVariant() throws Exception {
        MainActivity activity = launchWithPermission();
        // Each row is {radio id, or null for none checked; city box; expected asset folder}. For
        // example, left with the box cleared must give clock_no_city. All rows share one activity,
        // so the expected toast totals are 1, 2 and 3.
        Object[][] cases = {{null, true, "clock"}, {R.id.radio_left, false, "clock_no_city"},
                {R.id.radio_right, false, "clock_time_left_no_city"}};
        for (int i = 0; i < cases.length; i++) {
            if (cases[i][0] == null) {
                activity.radioGroup.clearCheck();
            } else {
                activity.radioGroup.check((Integer) cases[i][0]);
            }
            activity.checkBox.setChecked((Boolean) cases[i][1]);
            activity.mikuButton.performClick();
            awaitToast(i + 1);
            assertMikuClock(activity, (String) cases[i][2]);
        }
    }

    @Test
    public void applyFailureShowsTheErrorMessage() throws Exception {
        MainActivity activity = launchWithPermission();
        File data = new File(StoragePaths.getThemeFilesDir() + "/MIUI/theme/.data");
        // Puts a plain file where the data directory belongs, so the Snow install's copy cannot
        // create directories under it; the && makes the assert fail if either step fails.
        assertTrue(data.getParentFile().mkdirs() && data.createNewFile());
        activity.snowButton.performClick();

        String toast = awaitToast(1);
        // The expected toast is the copy-failure text, then a path inside data, then the system's
        // reason in parentheses.
        String prefix = activity.getString(R.string.toast_copy_fail) + data.getPath() + "/";
        assertTrue(toast, toast.startsWith(prefix) && toast.endsWith(" (Not a directory)"));
    }

    @Test
    public void removeDeletesBothThemesEverywhere() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        // Without a prior grant the click only requests permission; the Snow install runs once the
        // grant comes back through onRequestPermissionsResult.
        activity.snowButton.performClick();
        var request = shadowOf(activity).getLastRequestedPermission();
        grantStorage();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        awaitToast(1);
        // A repeated answer must not run the Snow install again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        activity.mikuButton.performClick();
        // Exactly two toasts, the latest being the done text, so the repeated grant started no
        // second install.
        assertEquals(activity.getString(R.string.toast_done), awaitToast(2));
        // The Snow preview directory must exist before removal, so the later emptiness check
        // covers both themes.
        assertTrue(new File(places()[1] + "/preview/theme/1c9af369-6592-4672-b28f-cb6de685f6bc").isDirectory());

        MainActivityTest.pickMenuItem(activity, R.id.menu_remove);
        assertEquals(activity.getString(R.string.toast_removed), awaitToast(3));
        for (String place : places()) {
            // Files.walk visits the whole tree; directories may remain but no regular file may,
            // and the place is used as the failure message.
            try (Stream<Path> left = Files.walk(Path.of(place))) {
                assertEquals(place, 0, left.filter(Files::isRegularFile).count());
            }
            // preview/theme itself must survive but be emptied; if it were deleted, list() would
            // return null and this line would throw.
            assertEquals(0, new File(place, "preview/theme").list().length);
        }
    }
}
