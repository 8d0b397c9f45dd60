/*
 * Robolectric tests that start the launcher activity and check the main screen, the About dialog
 * reached from the popup menu, and what happens when storage permission is refused. launch
 * resolves the activity from the manifest, and pickMenuItem drives the menu button and then calls
 * the popup's listener; the theme job tests reuse both helpers. Each test starts a fresh activity
 * and reads the shadow state (latest dialog, toast, permission request) after the action that
 * produces it.
 */
package net.dallevan.mikuweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.theme.StoragePaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER entry names the activity. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns the best MAIN/LAUNCHER match within this package; with no such
        // entry info is null and the test stops with an exception here instead of at an assertion.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        Class<?> activityClass = Class.forName(info.activityInfo.name);
        // asSubclass throws ClassCastException if the launcher entry is not a MainActivity;
        // setup() runs create, start and resume, so views and listeners are ready when get()
        // returns.
        return Robolectric.buildActivity(activityClass.asSubclass(MainActivity.class), intent)
                .setup().get();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();

        RadioGroup group = activity.findViewById(R.id.main_radio_group);
        assertEquals("左", ((TextView) group.getChildAt(0)).getText().toString());
        assertEquals("右", ((TextView) group.getChildAt(1)).getText().toString());
        // All four controls must be visible right after start, with no state change needed to
        // reveal them.
        for (int id : new int[] {R.id.main_check, R.id.btn_miku, R.id.btn_snow, R.id.btn_menu}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Both system bars take the same colour resource, so one lookup serves both checks.
        int miku = activity.getColor(R.color.mikucolor);
        assertEquals(miku, activity.getWindow().getStatusBarColor());
        assertEquals(miku, activity.getWindow().getNavigationBarColor());

        // Prints the view tree for inspection only; nothing is asserted on the output.
        System.out.println("Main screen of " + activity.getTitle() + ":");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * Depth-first walk: each view prints on one line, indented two more spaces per level, and
     * TextViews append their text in quotes.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /** Presses the menu button and picks the item from the popup it opens. */
    static void pickMenuItem(MainActivity activity, int itemId) {
        activity.findViewById(R.id.btn_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly, because the shadow popup is never drawn; findItem returns
        // null for an id the menu lacks.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void aboutShowsLinkedText() throws Exception {
        MainActivity activity = launch();
        pickMenuItem(activity, R.id.menu_about);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.menu_about), shadowOf(dialog).getTitle().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.about_text), message.getText().toString());
        // Reading spans proves the message kept link markup and was not set as plain text;
        // links[0] throws if there is no link at all.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://piapro.net", links[0].getURL());
    }

    @Test
    public void deniedPermissionDropsTheAction() throws Exception {
        MainActivity activity = launch();
        activity.mikuButton.performClick();

        // The Miku button must ask for write storage before doing any work; the request code and
        // permissions are passed back unchanged.
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.toast_perm_denied), ShadowToast.getTextOfLatestToast());
        // After the denial the queued action is reset, and nothing was created on disk.
        assertEquals(MainActivity.ACTION_NONE, activity.pendingAction);
        assertFalse(new File(StoragePaths.getThemeFilesDir()).exists());
        // Exactly one toast shows that no install message followed the denial message.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
