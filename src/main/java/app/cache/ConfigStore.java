/*
 * Opens the SQLite database that holds the files and keys tables and loads all of it into memory
 * at construction: first every file row into a ConfigFileList, then every key row attached to its
 * owning file. Preferences and ConfigKey objects then write their own changes back through
 * getDatabase. getFile returns a file by name, creating it when absent.
 */
package app.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigStore {

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    /**
     * Field initializers run before the constructor body, so defaultFile and files already exist
     * when load is called; defaultFile has id 0 and is never added to files.
     */
    private Preferences defaultFile = new Preferences(this, 0, "");

    private ConfigFileList files = new ConfigFileList(this);

    public ConfigStore(Context context) {
        helper = new ConfigOpenHelper(context);
        database = helper.getReadableDatabase();

        load();
    }

    public Preferences getFile(String name) {
        return files.getByName(name, true);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void load() {
        Preferences file;
        Cursor c;
        int id;

        // Clearing first lets load be called again without duplicating file entries.
        files.clear();

        c = database.query("files", new String[] {"ID", "Name"}, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                id = c.getInt(0);
                String name = c.getString(1);

                file = new Preferences(this, id, name);
                files.add(file);
            }

            c.close();
        }

        c = database.query("keys", new String[] {"ID", "FileID", "Name", "Value"}, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                id = c.getInt(0);

                int fileid = c.getInt(1);
                String name = c.getString(2);
                String value = c.getString(3);

                // Keys without a file belong to the default file
                if (fileid <= 0) {
                    file = defaultFile;
                } else {
                    file = files.getById(fileid);
                }
                // Keys whose FileID matches no loaded file are skipped.
                if (file == null) continue;

                file.addKey(new ConfigKey(id, file, name, value));
            }

            c.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        database.close();
    }

    private class ConfigOpenHelper extends SQLiteOpenHelper {

        public ConfigOpenHelper(Context context) {
            super(context, "_config", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table and column names here must match the queries in load and the inserts and
            // updates in ConfigKey and Preferences.
            db.execSQL("CREATE TABLE keys ( \tID INTEGER PRIMARY KEY, \tFileID INTEGER, \tName VARCHAR, \tValue VARCHAR ); ");
            db.execSQL("CREATE TABLE files ( \tID INTEGER PRIMARY KEY, \tName VARCHAR ); ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
