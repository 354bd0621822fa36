/*
 * Makes DatabaseUpgrader open its database through an AssetDatabaseHelper, so a bundled asset
 * database is copied into place before the background open, while version upgrades still pass
 * through runUpgrade and its progress dialog.
 */
package app.dbupgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AssetDatabaseUpgrader extends DatabaseUpgrader {
    /** Package name whose databases folder holds the database, or null for this app's own */
    private final String databaseName;
    /** Asset file name */
    private final String assetPath;

    public AssetDatabaseUpgrader(String databaseName, String assetPath) {
        this.databaseName = databaseName;
        this.assetPath = assetPath;
    }

    @Override
    protected SQLiteOpenHelper createHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        // The package field goes in as the helper's assetPackage, so null targets this app's own
        // databases folder.
        return new AssetDatabaseHelper(context, name, databaseName, factory, version, assetPath) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                onCreateDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                runUpgrade(db, oldVersion, newVersion);
            }
        };
    }
}
