/*
 * Copies a prebuilt SQLite database from the app's assets into place before SQLiteOpenHelper first
 * opens it, so the helper works on the bundled data. The constructor resolves the target folder
 * and probes for an existing database. Only when none opens does it create an empty file and
 * overwrite it with the asset's bytes. Version checks and onUpgrade then run as usual when the
 * helper is opened.
 */
package app.dbupgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AssetDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    private String databaseName;
    private String databasePath;
    private String assetName;

    public AssetDatabaseHelper(Context context, String name, String assetPackage, SQLiteDatabase.CursorFactory factory, int version, String assetName) {
        super(context, name, factory, version);

        // A null package means this app, so the database goes into this app's own databases
        // folder.
        if (assetPackage == null) assetPackage = context.getPackageName();

        this.assetName = assetName;
        this.databaseName = name;
        // This app's own folder is the one SQLiteOpenHelper opens, wherever the system keeps it.
        this.databasePath = assetPackage.equals(context.getPackageName())
                ? context.getDatabasePath(name).getParent() + "/" : "/data/data/" + assetPackage + "/databases/";
        this.context = context;

        // Copy the bundled database from the assets on first use
        if (!databaseExists()) {
            try {
                createEmptyDatabase();
                copyAsset();
            } catch (IOException e) {
                e.printStackTrace();
                // Any copy failure becomes an Error, so construction cannot finish without the
                // database in place.
                throw new Error("Database copy error");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Existence is judged by whether a read-only open succeeds, so a missing file and an
     * unreadable file both count as absent.
     */
    private boolean databaseExists() {
        SQLiteDatabase db;

        db = null;
        try {
            db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // swallow
        }

        if (db != null) db.close();

        return db != null;
    }

    private void createEmptyDatabase() {
        // Creating and closing an empty database makes sure this app's databases folder exists
        // before the FileOutputStream writes into it.
        SQLiteDatabase db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        db.close();
    }

    private void copyAsset() throws IOException {
        InputStream is = context.getAssets().open(assetName);
        String outputFilePath = databasePath + databaseName;
        // Passing append false truncates the empty file; the asset is then copied over it in
        // 1024-byte chunks.
        OutputStream os = new FileOutputStream(outputFilePath, false);

        byte[] buffer = new byte[1024];
        int l;
        while ((l = is.read(buffer)) > 0) {
            os.write(buffer, 0, l);
        }
        os.flush();
        os.close();
        is.close();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {}
}
