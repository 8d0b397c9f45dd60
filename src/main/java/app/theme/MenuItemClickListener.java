package app.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.dallevan.mikuweather.MainActivity;
import net.dallevan.mikuweather.R;

/**
 * Handles the main menu: the about dialog, and theme removal, which goes through the storage
 * permission check.
 */
public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_about) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.menu_about);
            builder.setMessage(R.string.about_text);
            builder.setPositiveButton(android.R.string.ok, null);

            Dialog dialog = builder.create();
            dialog.show();

            // The message view is looked up only after show(), once the dialog's content exists.
            // If it is absent, the text stays unlinked.
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                Linkify.addLinks(messageView, Linkify.WEB_URLS);
            }
            return true;
        }

        if (id == R.id.menu_remove) {
            this.activity.runWithPermission(MainActivity.ACTION_REMOVE);
            return true;
        }

        // Unhandled items return false so they are not consumed.
        return false;
    }
}
