/*
 * One named group of settings, backed by a row in the files table, whose ConfigKey entries live
 * both in memory and in the keys table. Key lookups go through ConfigKeyList and create missing
 * keys; putKey sets defaults without overwriting stored values.
 */
package app.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class Preferences {

    private ConfigStore store;
    private long id = 0;
    private String name = "";

    private ConfigKeyList keys = new ConfigKeyList(this);

    public Preferences(ConfigStore store, int id, String name) {
        this.store = store;
        this.id = id;
        this.name = name;
    }

    public ConfigStore getStore() {
        return store;
    }

    public ConfigKey getKey(String key) {
        return keys.getByName(key, true);
    }

    public ConfigKey putKey(String key, long value) {
        return putKey(key, String.valueOf(value));
    }

    /** Sets the value only if the key does not exist yet. */
    public ConfigKey putKey(String key, String value) {
        ConfigKey kv = keys.getByName(key, false);

        if(kv == null) {
            kv = keys.getByName(key, true);
            kv.setValue(value);
        }

        return kv;
    }

    public ConfigKey putKey(String key, boolean value) {
        // true is stored as "1" and false as "", and ConfigKey.getBoolean reads both back as the
        // same boolean.
        return putKey(key, value ? "1" : "");
    }

    public void addKey(ConfigKey newkey) {
        keys.add(newkey);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void delete() {
        SQLiteDatabase db;

        // Deletes this file's key rows and clears the in-memory keys; the row in files stays, so
        // the file is still found by name.
        if (this.id >= 0) {
            db = store.getDatabase();
            db.execSQL("DELETE FROM Keys WHERE FileID = " + id);
        }

        keys.clear();
    }

    public void save() {
        SQLiteDatabase db;

        // Only an unsaved file (id -1) is inserted; a file that already has a row has nothing to
        // write.
        if (this.id < 0) {
            db = store.getDatabase();
            ContentValues values = new ContentValues();
            values.putNull("id");
            values.put("Name", name);

            id = db.insert("files", null, values);
        }
    }
}
