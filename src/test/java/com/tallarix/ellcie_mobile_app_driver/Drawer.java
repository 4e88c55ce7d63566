package com.tallarix.ellcie_mobile_app_driver;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The navigation drawer as a person uses it.
 */
final class Drawer {

    private Drawer() {
    }

    /**
     * Taps the drawer's entry of this name, once the list holds it.
     */
    static void open(PairedRun run, int name) throws Exception {
        HomeActivity activity = run.activity();
        ListView menu = activity.findViewById(R.id.navigation_list);
        run.until("the menu's entry " + activity.getString(name), () -> entry(menu, activity.getString(name)) != null);
        entry(menu, activity.getString(name)).performClick();
    }

    private static View entry(ListView menu, String name) {
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (name.equals(((TextView) row.findViewById(R.id.navigation_text)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
