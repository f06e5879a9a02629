package com.zalverel.tarot.google;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.DefaultTarotActions;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.activity.JournalActivity;

public class GoogleMenuExtension extends DefaultTarotActions {

    /**
     * The Google flavour sells spreads, packages, association sets and themes: each screen that
     * registers gets its own BillingManager.
     */
    @Override
    public ActivityResultHandler register(Activity oDelegate, SelectionListener listener, byte type) {
        return new BillingManager(oDelegate, listener, type);
    }

    @Override
    public void populateMenu(Activity oDelegate, Menu menu) {
        super.populateMenu(oDelegate, menu);
        // Id 236 must match the check in handleMenuItem.
        menu.add(0, 236, 0, oDelegate.getResources().getString(AppResources.StringIds.google_credits));
    }

    /**
     * Extensions can use this method to add to the journal menu.
     *
     * @param oDelegate Activity instance.
     * @param menu the actual menu to add to.
     * @param bEmpty True to leave out the backup option.
     */
    @Override
    public void prepareJournalMenu(JournalActivity oDelegate, Menu menu, boolean bEmpty) {

        // Backup is offered only when bEmpty is false, while import is always offered.
        if (!bEmpty) {
            // Ids 7001 and 7002 must match the checks in handleJournalMenuItem.
            menu.add(0, 7001, 0, "Backup to Google Drive");
        }
        menu.add(0, 7002, 0, "Import from Google Drive");
    }

    @Override
    public boolean handleMenuItem(final Activity oDelegate, final MenuItem item) {

        boolean bResult = true;

        // 236 is checked before the superclass, so this item is handled here and never reaches
        // super.
        if (item.getItemId() == 236) {
            // Launch the credits page.
            Intent oNext = new Intent(oDelegate, GooglePlayCreditsActivity.class);
            oDelegate.startActivity(oNext);
            oDelegate.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        } else bResult = super.handleMenuItem(oDelegate, item);

        return bResult;
    }

    /**
     * Extensions can use this method to handle journal menu items.
     *
     * @param oDelegate Activity instance.
     * @param item the menu item to handle.
     * @return True if the menu item was handled.
     */
    @Override
    public boolean handleJournalMenuItem(JournalActivity oDelegate, MenuItem item) {

        boolean bResult = true;

        if (item.getItemId() == 7001) {

            Intent backup = new Intent(oDelegate, GoogleDriveBackupActivity.class);
            // One activity serves both actions; the boolean under "BACKUP" selects backup (true)
            // or import (false).
            backup.putExtra("BACKUP", true);
            oDelegate.startActivity(backup);

        } else if (item.getItemId() == 7002) {

            Intent restore = new Intent(oDelegate, GoogleDriveBackupActivity.class);
            restore.putExtra("BACKUP", false);
            oDelegate.startActivity(restore);
            oDelegate.requestRefresh();

        } else {
            // Returning false tells the caller this extension did not handle the item.
            bResult = false;
        }

        return bResult;

    }

}
