/*
 * Holds the keys of one Preferences file and finds them by name ignoring case, optionally
 * creating, saving and appending an empty key on a miss; unlike file names, key names are not
 * trimmed.
 */
package app.cache;

import java.util.ArrayList;

public class ConfigKeyList extends ArrayList<ConfigKey> {

    private Preferences file;

    public ConfigKeyList(Preferences file) {
        this.file = file;
    }

    public int indexOfName(String name, boolean create) {
        for(int i = 0; i < size(); i++) {
            if(get(i).getName().equalsIgnoreCase(name)) return i;
        }

        if(create) {
            ConfigKey newkey = new ConfigKey(-1, file, name, "");
            newkey.save();
            add(newkey);

            return size() - 1;
        }

        return -1;
    }

    public ConfigKey getByName(String name, boolean create) {
        int i = indexOfName(name, create);
        if(i < 0) return null;
        return get(i);
    }
}
