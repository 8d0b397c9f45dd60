package net.dallevan.mikuweather;

import app.theme.AssetUtils;
import app.theme.ButtonClickListener;
import app.theme.StoragePaths;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {

    /**
     * Values for pendingAction; ACTION_NONE means nothing is waiting.
     */
    public static final int ACTION_APPLY_MIKU = 1;
    public static final int ACTION_APPLY_SNOW = 2;
    public static final int ACTION_REMOVE = 3;
    public static final int ACTION_NONE = 0;

    public int pendingAction = ACTION_NONE;
    private static final int REQUEST_PERMISSION = 1001;

    public RadioGroup radioGroup;
    public CheckBox checkBox;

    public Button mikuButton;
    public Button snowButton;
    public Button menuButton;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            boolean granted = false;

            if (grantResults.length > 0) {
                // Only one permission is requested, so the first result decides. An empty array,
                // from an interrupted request, counts as denied.
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }

            if (granted) {
                performPendingAction();
            } else {
                Toast.makeText(this, R.string.toast_perm_denied, Toast.LENGTH_LONG).show();
                this.pendingAction = ACTION_NONE;
            }
        }
    }

    /**
     * Runs the stored action once and then clears it, so a later permission result cannot repeat
     * it. The third argument to applyTheme names the .mrc file written under content/clock_2x4;
     * RemoveThemeTask deletes the same names as clock ids.
     */
    public final void performPendingAction() {
        switch (this.pendingAction) {
            case ACTION_APPLY_MIKU:
                applyTheme(
                        "weather_miku",
                        "pic_miku",
                        "7f302c3c-c3e6-48a5-adde-c6015477b275"
                );
                break;

            case ACTION_APPLY_SNOW:
                applyTheme(
                        "weather_snow",
                        "pic_snow",
                        "e1dac6e9-8d0a-4294-ad35-a2ffb1afe898"
                );
                break;

            case ACTION_REMOVE:
                new RemoveThemeTask(this).execute();
                break;

            default:
                break;
        }

        this.pendingAction = ACTION_NONE;
    }

    public final void applyTheme(String weatherAsset, String picAsset, String clockId) {
        boolean isLeftInfo = true;
        // With no button checked the lookup gives null, and the left layout is kept.
        RadioButton selectedRadioButton = findViewById(this.radioGroup.getCheckedRadioButtonId());

        if (selectedRadioButton != null) {
            String label = selectedRadioButton.getText().toString();
            // Only this exact label selects the right-hand layout; any other text keeps the left
            // one.
            if ("\u53f3".equals(label)) {
                isLeftInfo = false;
            }
        }

        boolean showCity = this.checkBox.isChecked();
        String clockAsset;

        // Clock asset by layout and city checkbox: left with city is "clock", left without is
        // "clock_no_city", right with city is "clock_time_left", right without is
        // "clock_time_left_no_city".
        if (isLeftInfo) {
            clockAsset = showCity ? "clock" : "clock_no_city";
        } else {
            clockAsset = showCity ? "clock_time_left" : "clock_time_left_no_city";
        }

        new ApplyThemeTask(this, weatherAsset, picAsset, clockAsset, clockId).execute();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.mikucolor));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.mikucolor));
        }

        this.radioGroup = findViewById(R.id.main_radio_group);
        this.checkBox = findViewById(R.id.main_check);

        this.mikuButton = findViewById(R.id.btn_miku);
        this.snowButton = findViewById(R.id.btn_snow);
        this.menuButton = findViewById(R.id.btn_menu);

        this.mikuButton.setOnClickListener(new ButtonClickListener(this, 0));
        this.snowButton.setOnClickListener(new ButtonClickListener(this, 1));

        this.menuButton.setOnClickListener(new ButtonClickListener(this, 2));
    }

    public final void runWithPermission(int action) {
        // Stored before the check so the permission callback can run the same action.
        this.pendingAction = action;
        boolean hasPermission = true;

        // Before Android M the storage permission is granted at install, so there is no runtime
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        if (hasPermission) {
            performPendingAction();
            return;
        }

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The action resumes in onRequestPermissionsResult under REQUEST_PERMISSION.
        requestPermissions(permissions, REQUEST_PERMISSION);
    }

    /**
     * Deletes both bundled themes' files from the storage root and from the theme manager files
     * directory. The activity is held weakly so the task does not keep it alive.
     */
    public static final class RemoveThemeTask extends AsyncTask<Void, Void, Object> {
        public final WeakReference<MainActivity> activityRef;
        public ProgressDialog progressDialog;

        public RemoveThemeTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void onPreExecute() {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage(activity.getString(R.string.toast_removing));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public final Object doInBackground(Void... params) {
            String storageDir = StoragePaths.externalDir;
            String themeDir = StoragePaths.getThemeFilesDir();

            // Each pair is (theme uuid, clock id). The clock id matches the .mrc name
            // ApplyThemeTask writes for that theme, so both copies it made are removed.
            AssetUtils.deleteThemeFiles(
                    storageDir,
                    "7e93299e-baad-4a7c-a430-e2bdaba9036b",
                    "7f302c3c-c3e6-48a5-adde-c6015477b275"
            );
            AssetUtils.deleteThemeFiles(
                    themeDir,
                    "7e93299e-baad-4a7c-a430-e2bdaba9036b",
                    "7f302c3c-c3e6-48a5-adde-c6015477b275"
            );
            AssetUtils.deleteThemeFiles(
                    storageDir,
                    "1c9af369-6592-4672-b28f-cb6de685f6bc",
                    "e1dac6e9-8d0a-4294-ad35-a2ffb1afe898"
            );
            AssetUtils.deleteThemeFiles(
                    themeDir,
                    "1c9af369-6592-4672-b28f-cb6de685f6bc",
                    "e1dac6e9-8d0a-4294-ad35-a2ffb1afe898"
            );

            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            MainActivity activity = this.activityRef.get();
            // The dialog is dismissed even when the activity is gone, so it does not stay on
            // screen.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (activity == null) {
                return;
            }
            Toast.makeText(activity, R.string.toast_removed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Installs one theme into both locations: the weather assets are copied, then the .mrc archive
     * is written next to them. Returns "ok" or the exception message.
     */
    public static final class ApplyThemeTask extends AsyncTask<Void, Void, Object> {
        public final WeakReference<MainActivity> activityRef;
        public final String weatherAsset;
        public final String picAsset;
        public final String clockAsset;
        public final String clockId;
        public ProgressDialog progressDialog;

        public ApplyThemeTask(MainActivity activity, String weatherAsset, String picAsset, String clockAsset, String clockId) {
            this.activityRef = new WeakReference<>(activity);
            this.weatherAsset = weatherAsset;
            this.picAsset = picAsset;
            this.clockAsset = clockAsset;
            this.clockId = clockId;
        }

        @Override
        public final void onPreExecute() {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage(activity.getString(R.string.toast_installing));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public final Object doInBackground(Void... params) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                // This value is not shown, because onPostExecute returns early without an
                // activity.
                return "error";
            }

            try {
                String storageDir = StoragePaths.externalDir;
                String themeDir = StoragePaths.getThemeFilesDir();

                AssetUtils.copyAssets(
                        activity,
                        this.weatherAsset,
                        storageDir + "/MIUI/theme/.data"
                );
                AssetUtils.copyAssets(
                        activity,
                        this.weatherAsset,
                        themeDir + "/MIUI/theme/.data"
                );

                String mrcName = this.clockId + ".mrc";
                String storageMrc = storageDir + "/MIUI/theme/.data/content/clock_2x4/" + mrcName;
                String filesMrc = themeDir + "/MIUI/theme/.data/content/clock_2x4/" + mrcName;

                // Written after the copies, so it replaces any file a copy put at the same path.
                AssetUtils.writeThemeZip(
                        activity,
                        this.picAsset,
                        this.clockAsset,
                        storageMrc
                );
                AssetUtils.writeThemeZip(
                        activity,
                        this.picAsset,
                        this.clockAsset,
                        filesMrc
                );

                return "ok";
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        public final void onPostExecute(Object result) {
            MainActivity activity = this.activityRef.get();
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (activity == null) {
                return;
            }
            if ("ok".equals(result)) {
                Toast.makeText(activity, R.string.toast_done, Toast.LENGTH_SHORT).show();
            } else {
                // The failure text is the exception message appended to the prefix, and it reads
                // "null" when the exception has no message.
                String message = activity.getString(R.string.toast_copy_fail) + result;
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
