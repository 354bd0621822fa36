/*
 * Holds the Preferences files loaded by one ConfigStore and finds them by id or by name; a name
 * lookup can also create, save and append a new file when none matches.
 */
package app.cache;

import java.util.ArrayList;

public class ConfigFileList extends ArrayList<Preferences> {

    private ConfigStore store;

    public ConfigFileList(ConfigStore store) {
        this.store = store;
    }

    public int indexOfId(int id) {
        for(int i = 0; i < size(); i++) {
            if(get(i).getId() == id) return i;
        }

        return -1;
    }

    /**
     * Names are trimmed and compared ignoring case, so " Work " finds "work"; a created file gets
     * id -1, so its save() inserts a row and takes the new id.
     */
    public int indexOfName(String name, boolean create) {
        name = name.trim();

        for(int i = 0; i < size(); i++) {
            if(get(i).getName().equalsIgnoreCase(name)) return i;
        }

        if(create) {
            Preferences newfile = new Preferences(store, -1, name.trim());
            newfile.save();
            add(newfile);

            return size() - 1;
        }

        return -1;
    }

    public Preferences getById(int id) {
        int i = indexOfId(id);
        if(i < 0) return null;
        return get(i);
    }

    public Preferences getByName(String name, boolean create) {
        int i = indexOfName(name, create);
        if(i < 0) return null;
        return get(i);
    }
}
