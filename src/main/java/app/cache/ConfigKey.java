/*
 * Holds one named setting of a Preferences file as text and writes it to the keys table; the typed
 * setters store text and save at once, while the typed getters parse that text and fall back to
 * defaults.
 */
package app.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class ConfigKey {

    private long id = -1;
    private Preferences file = null;
    private String name = "";
    private String value = "";

    public ConfigKey(long id, Preferences file, String name, String value) {
        this.id = id;
        this.file = file;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setValue(double number) {
        setValue(String.valueOf(number));
    }

    public void setValue(long number) {
        setValue(String.valueOf(number));
    }

    public void setValue(String value) {
        this.value = value;
        save();
    }

    public int getInt() {
        return (int) getLong();
    }

    /**
     * Any text Long.parseLong rejects, such as "1.5" or "abc", gives 0; getInt then casts, so
     * values beyond int range wrap.
     */
    public long getLong() {
        long result = 0;

        try {
            result = Long.parseLong(value);
        }
        catch (Exception e) {}

        return result;
    }

    public double getDouble() {
        double result = 0.0f;

        try {
            result = Double.parseDouble(value);
        }
        catch (Exception e) {}

        return result;
    }

    /**
     * Only "" and "0" count as false, so "false" reads as true; Preferences.putKey stores booleans
     * as "1" or "".
     */
    public boolean getBoolean() {
        return !value.equals("") && !value.equals("0");
    }

    public void save() {
        SQLiteDatabase db = file.getStore().getDatabase();

        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Value", value);

        // A negative id means there is no row yet: insert with the owning file's id and keep the
        // returned row id, so later saves update that row.
        if (id < 0) {
            values.putNull("ID");
            values.put("FileID", file.getId());
            id = db.insert("keys", null, values);
        } else {
            db.update("keys", values, "ID = " + id, null);
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
