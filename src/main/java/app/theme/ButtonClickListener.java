package app.theme;

import android.view.View;
import android.widget.PopupMenu;

import net.dallevan.mikuweather.MainActivity;
import net.dallevan.mikuweather.R;

/**
 * Routes clicks by index: 0 runs ACTION_APPLY_MIKU, 1 runs ACTION_APPLY_SNOW, and any other value
 * opens the main menu. These indices are not the ACTION_ codes.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View source) {
        switch (this.index) {
            case 0:
                this.activity.runWithPermission(MainActivity.ACTION_APPLY_MIKU);
                break;

            case 1:
                this.activity.runWithPermission(MainActivity.ACTION_APPLY_SNOW);
                break;

            default:
                // The menu is anchored to the clicked view.
                PopupMenu menu = new PopupMenu(this.activity, source);
                menu.getMenuInflater().inflate(R.menu.main_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new MenuItemClickListener(this.activity));
                menu.show();
                break;
        }
    }
}
