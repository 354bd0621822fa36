package rd.cci.activities;

import app.dialog.CountdownDialog;
import app.dialog.Dialogs;
import app.dialog.InputDialog;
import app.dialog.InputListener;
import app.graphics.BackgroundDrawable;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import rd.cci.adapters.LoadFoodMenuAdapter;
import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.db.SavedMenuList;
import rd.cci.lite.R;
import rd.cci.nutrition.Brand;

/**
 * Activity listing all the saved menus to load, rename or delete.
 */
public class LoadFoodMenuActivity extends Activity
{
    /**
     * Root layout that carries the background drawable; the drawable is released in onDestroy.
     */
    private LinearLayout mainLayout;

    /**
     * List of menus.
     */
    private ListView menuList;

    /**
     * Message displayed if there is no saved menu.
     */
    private TextView noSavedMsg;

    /**
     * State of the activity.
     */
    private LoadMenuState state;

    /**
     * Activity state for keeping its internal data.
     */
    private static class LoadMenuState
    {
        /**
         * List adapter.
         */
        public LoadFoodMenuAdapter adapter = null;

        /**
         * Menu which is being renamed.
         */
        public Brand renameTarget = null;

        /**
         * Menu which is being removed.
         */
        public Brand deleteTarget = null;
    }

    /**
     * Updates the visibility of the list of saved menus and the message indicating that there is no saved menu, depending on the number of
     * saved menus.
     */
    private void updateEmptyState()
    {
        // Exactly one of the list and the "no saved menu" message is visible: with zero menus the
        // list is hidden and the message shown.
        int numMenus = AppRegistry.savedMenus().size();
        menuList.setVisibility(numMenus > 0 ? View.VISIBLE : View.GONE);
        noSavedMsg.setVisibility(numMenus == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the menu with the specified position in the list.
     * @param position Position (index).
     */
    private void openMenu(int position)
    {
        SavedMenuList savedMenus = AppRegistry.savedMenus();
        // The position comes from a click or a context menu and may no longer exist after a
        // reload; an out-of-range position is ignored silently.
        if (position < 0 || position >= savedMenus.size())
            return;
        Brand menu = savedMenus.get(position);

        // start FoodMenu for the specific menu
        Intent intent = new Intent(LoadFoodMenuActivity.this, FoodMenuActivity.class);
        Bundle b = new Bundle();
        // Only the database id of the menu is passed, under the key "id".
        b.putLong("id", menu.getId());
        intent.putExtras(b);
        // Request code 1 is what onActivityResult matches to reload the list once the menu
        // activity returns.
        startActivityForResult(intent, 1);
    }

    /**
     * Refreshes the list of menus.
     * @param reloadMenus Whether the list of menus will be reloaded from the database.
     */
    private void refreshList(boolean reloadMenus)
    {
        SavedMenuList savedMenus = AppRegistry.savedMenus();
        if (reloadMenus)
            savedMenus.reload();
        // The adapter is not rebuilt, only notified, so it must be told whenever the contents
        // change, with or without a reload.
        state.adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Reloads all the saved menus.
     */
    private void reloadMenus()
    {
        refreshList(true);
    }

    /**
     * Shows the dialog for renaming the specified menu.
     * @param position Position (index) of the menu in the list.
     */
    private synchronized void showRenameDialog(int position)
    {
        SavedMenuList savedMenus = AppRegistry.savedMenus();
        if (position < 0 || position >= savedMenus.size())
            return;
        Brand menu = savedMenus.get(position);
        if (menu == null) {
            // this should not happen
            return;
        }

        // prepare renaming dialog
        state.renameTarget = menu;
        // renameTarget must be set before showDialog, because onPrepareDialog reads it to fill in
        // the dialog.
        showDialog(1);
    }

    /**
     * Shows an error (warning) dialog.
     * @param requestId Identifier of the error to be shown.
     */
    private synchronized void showError(int requestId)
    {
        // requestId is a resource id handed to the generic keyed dialog.
        Dialogs.showKeyedDialogRes(this, requestId);
    }

    /**
     * Shows the dialog for deleting the specified menu.
     * @param position Position (index) of the menu in the list.
     */
    private synchronized void showDeleteDialog(int position)
    {
        SavedMenuList savedMenus = AppRegistry.savedMenus();
        if (position < 0 || position >= savedMenus.size())
            return;
        Brand menu = savedMenus.get(position);
        if (menu == null) {
            // this should not happen
            return;
        }

        // prepare deletion dialog
        state.deleteTarget = menu;
        // deleteTarget must be set before showDialog, because onPrepareDialog reads it to build
        // the message and find the index.
        showDialog(2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Request code 1 comes from openMenu; the list is read again from the database so
            // changes made in the opened menu appear.
            case 1:  // opened a menu
                // reload all menus
                reloadMenus();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // position is the index of the long-pressed row in menuList, the only view registered for
        // a context menu.
        if (item.getItemId() == R.id.MenuLoadMenuLoad)  // load selected menu
            openMenu(menuInfo.position);
        else if (item.getItemId() == R.id.menuLoadMenuRename)  // rename selected menu
            showRenameDialog(menuInfo.position);
        else if (item.getItemId() == R.id.menuLoadMenuRemove)  // remove selected menu
            showDeleteDialog(menuInfo.position);
        else
            return super.onContextItemSelected(item);
        // Returning true stops any further handling of the selected item.
        return true;  // this item has been processed
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadfoodmenu);
        mainLayout = (LinearLayout)findViewById(R.id.main);
        menuList = (ListView)findViewById(R.id.loadMenuList);
        noSavedMsg = (TextView)findViewById(R.id.noSavedFoodMsg);

        // initialise the registry and the ads
        AppRegistry.init(this);
        AdBannerHelper.setupAds(this);

        // check if the activity is being loaded from an existing data (e.g. a rotation of the screen started the activity again)
        state = (LoadMenuState)getLastNonConfigurationInstance();
        if (state == null) {  // initialise local data
            state = new LoadMenuState();
        }
        // Each instance makes its own adapter, so the rows are built with this activity and a
        // rotation does not keep the old one alive.
        SavedMenuList savedMenus = AppRegistry.savedMenus();
        state.adapter = new LoadFoodMenuAdapter(this, savedMenus);

        // set background
        mainLayout.setBackgroundDrawable(new BackgroundDrawable(this, mainLayout, R.drawable.bg));

        // set the list of menus
        menuList.setAdapter(state.adapter);
        // The listener set below replaces the one registerForContextMenu installs, so the menu is
        // inflated there.
        registerForContextMenu(menuList);
        menuList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                getMenuInflater().inflate(R.menu.menu_load_food, menu);
            }
        });
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long flags) {
                openMenu(position);
            }
        });
        // Sets the initial visibility; later changes go through refreshList.
        updateEmptyState();
    }

    /**
     * Creates dialog to rename the saved menu and delete a saved menu.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Generic keyed dialogs are tried first; IDs 1 and 2 are only built here when
        // Dialogs.recreateDialog returns null.
        Dialog dialog = Dialogs.recreateDialog(this, id);
        if (dialog != null)
            return dialog;
        switch (id) {
            case 1:  // rename saved menu
                // Built without a name or listener; onPrepareDialog fills both in each time the
                // dialog is shown.
                return Dialogs.createInputDialog(this, "",
                                         getResources().getString(R.string.alertRename), "", getResources().getString(R.string.ok),
                                         getResources().getString(R.string.cancel), null, null);
            case 2:  // remove saved menu
                // The message still holds its $NAME placeholder here; onPrepareDialog substitutes
                // the menu name.
                return Dialogs.createCountdownDialog(
                    this, getResources().getString(R.string.alertDeleteSavedMenu), getResources().getString(R.string.yes),
                    getResources().getString(R.string.no), null, null, 0L);
            default:
                // unexpected dialog ID
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The background drawable is released after the base class has been destroyed.
        BackgroundDrawable.release(mainLayout);
    }

    /**
     * Changes the dialog appearance before displaying it (store data in the dialog to close it later).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // check if the dialog is generic
        if (Dialogs.prepareDialog(this, id, dialog))
            return;

        // get list of saved menus
        final SavedMenuList savedMenus = AppRegistry.savedMenus();

        // Runs each time a managed dialog is shown, so target and index are captured for that
        // showing.
        switch (id) {
            case 1:  // renaming saved menu
                // the menu being renamed is kept in the state
                final Brand renameTarget = state.renameTarget;
                if (renameTarget == null) {
                    // this should not happen
                    return;
                }
                // The index lets the name check below tell the menu itself apart from another menu
                // with the same name.
                final int index = savedMenus.indexOf(renameTarget);
                if (index < 0) {
                    // this should not happen
                    return;
                }
                Dialogs.configureInputDialog(this, (InputDialog)dialog, "",
                                     getResources().getString(R.string.alertRename), renameTarget.getName(), null,
                                     getResources().getString(R.string.ok), getResources().getString(R.string.cancel),
                                     new InputListener() {
                                         public void onInput(DialogInterface dialog, int id, String str) {
                                             // The new name is trimmed, and comparisons use
                                             // trimmed names.
                                             String newName = str.trim();
                                             // check correctness of the new name
                                             if (newName.trim().equals("")) {  // empty name
                                                 showError(R.string.insertMenuName);
                                                 return;
                                             }
                                             // An unchanged name closes the dialog without
                                             // touching the database.
                                             if (newName.equals(renameTarget.getName().trim()))  // same name
                                                 return;  // nothing to do
                                             // check if name exists
                                             int menuIndex = savedMenus.indexOfName(newName);
                                             // A match at the menu's own position is not a clash.
                                             if (menuIndex >= 0 && menuIndex != index) {
                                                 showError(R.string.existingMenuName);
                                                 return;
                                             }
                                             // try to rename the menu as the name is ok
                                             if (!FoodDatabase.renameMenu(renameTarget.getId(), newName)) {
                                                 // The database is renamed first; the in-memory name
                                                 // changes only after that succeeds.
                                                 showError(R.string.renamingMenuFailed);
                                                 return;
                                             }
                                             // save new name
                                             renameTarget.setName(newName);
                                             // Reloads from the database so the list shows the
                                             // stored name.
                                             reloadMenus();
                                         }
                                     }, null, 0);
                break;
            case 2:  // deleting saved menu
                Brand deleteTarget = state.deleteTarget;
                if (deleteTarget == null) {
                    // this should not happen
                    return;
                }
                // The index is fixed when the dialog is prepared and used as-is when deletion is
                // confirmed.
                final int deleteIndex = savedMenus.indexOf(deleteTarget);
                if (deleteIndex < 0) {
                    // this should not happen
                    return;
                }
                // "$NAME" in the message text is replaced by the name of the menu being deleted.
                Dialogs.configureCountdownDialog(
                    this, (CountdownDialog)dialog,
                    getResources().getString(R.string.alertDeleteSavedMenu).replace("$NAME", deleteTarget.getName()),
                    getResources().getString(R.string.yes), getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        // removeMenu already changed the list, so it is refreshed without a
                        // reload; a null result leaves the list untouched.
                        public void onClick(DialogInterface dialog, int which) {
                            // delete saved menu
                            if (savedMenus.removeMenu(deleteIndex) != null)
                                refreshList(false);
                        }
                    }, null, 0L);
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Keeps the adapter and dialog targets across a configuration change.
        return state;
    }
}
