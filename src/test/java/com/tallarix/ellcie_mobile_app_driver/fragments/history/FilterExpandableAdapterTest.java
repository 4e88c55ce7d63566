/*
 * Opens HistoryPage in the running app, expands the filter list with a click on its first row and
 * waits for five rows. It then checks boxes directly and reads the toasts that ShadowToast
 * records. Checking one box clears the one checked before it, each check shows one toast, and
 * unchecking shows none.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.tallarix.ellcie_mobile_app_driver.AppRun;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.HostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The history page's filter: one choice at a time, and only a choice is told. No page of the app
 * opens HistoryPage, so it is put in the activity here as a controller would.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterExpandableAdapterTest {

    @Test
    public void oneFilterIsCheckedAtATimeAndOnlyCheckingIsTold() throws Exception {
        try (AppRun run = new AppRun()) {
            run.until("welcome page", () -> run.activity().isFragmentVisible(HostPage.class));
            run.activity().navigateTo(new HistoryPage());
            run.until("history page", () -> run.activity().isFragmentVisible(HistoryPage.class));
            RecyclerView filters = run.activity().findViewById(R.id.recycler_filter);
            // The first row opens the list. Five rows are waited for before any box is touched,
            // because box reads a child by position.
            filters.getChildAt(0).performClick();
            run.until("the filters", () -> filters.getChildCount() == 5);

            // The looper runs after each change, so the toast posted by the check is recorded
            // before it is read.
            box(filters, 2).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Filtre selectionné Historique trajets", ShadowToast.getTextOfLatestToast());
            // Checking row 3 clears row 2. The count of 2 means one toast for each check.
            box(filters, 3).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(box(filters, 2).isChecked());
            assertTrue(box(filters, 3).isChecked());
            assertEquals(2, ShadowToast.shownToastCount());

            // Unchecking the selected filter shows no toast; the count stays at 2.
            box(filters, 3).setChecked(false);
            assertEquals(2, ShadowToast.shownToastCount());
        }
    }

    private static CheckBox box(RecyclerView filters, int position) {
        return filters.getChildAt(position).findViewById(R.id.cb);
    }
}
