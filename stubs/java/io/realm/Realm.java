// Stands in for Realm (io.realm), whose native part runs only on Android devices. It keeps objects in
// memory for real: one store per configuration name and app files folder, kept across getInstance
// calls in a static map, which count the instances got and not yet closed, as Realm does; queries
// find fields by name (RealmQuery). Objects created in a transaction are in the store at once;
// nothing is rolled back.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static final Map<String, Realm> stores = new HashMap<>();
    private static File filesDir;

    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
    private int instances;

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        String key = key(configuration);
        Realm realm = stores.get(key);
        if (realm == null) {
            realm = new Realm();
            stores.put(key, realm);
        }
        realm.instances++;
        return realm;
    }

    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        Realm realm = stores.get(key(configuration));
        return realm == null ? 0 : realm.instances;
    }

    private static String key(RealmConfiguration configuration) {
        return new File(filesDir, configuration.name).getAbsolutePath();
    }

    @Override
    public void close() {
        instances--;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(list(clazz));
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            object.realm = this;
            list(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        list(clazz).clear();
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> list(Class<E> clazz) {
        List<RealmObject> list = objects.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            objects.put(clazz, list);
        }
        return (List<E>) list;
    }
}
