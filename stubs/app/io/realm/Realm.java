// Stands in for io.realm.Realm of the Realm Android library, whose native engine can't load under
// Robolectric. Objects of each class are kept, Java-serialized, in one file per configuration name
// under the files folder of the context given to init(); every read goes to that file, so they
// persist across restarts. A file that can't be read is started afresh. A @PrimaryKey field is
// unique per class. Writes happen between beginTransaction and commitTransaction.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike Realm, whose managed objects are live and whose results update themselves, this stub
 * hands out plain deserialized objects. Outside a transaction, changes to a queried object stay in
 * that copy and never reach the file.
 */
public class Realm {
    private static Context context;
    private final String name;
    /** Objects by class name while a transaction is open, else null. */
    private HashMap<String, ArrayList<Object>> pending;

    private Realm(String name) {
        this.name = name;
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        // Each call gives a new instance in this stub, unlike Realm, which hands back a cached,
        // reference-counted instance per thread and configuration.
        return new Realm(configuration.name);
    }

    public static Realm getDefaultInstance() {
        return getInstance(new RealmConfiguration.Builder().build());
    }

    /**
     * Always false in this stub, unlike Realm, where isClosed gives true once the instance has
     * been closed.
     */
    public boolean isClosed() {
        return false;
    }

    /** An earlier transaction left open (its write threw) is dropped, not written. */
    public synchronized void beginTransaction() {
        // Realm throws IllegalStateException when a write transaction is already open on the
        // instance; this stub raises no error and just reloads from the file.
        pending = load();
    }

    public synchronized void commitTransaction() {
        if (pending == null) throw new IllegalStateException("Not in a write transaction.");
        File file = file();
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(pending);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!tmp.renameTo(file)) throw new IllegalStateException("Cannot write " + file);
        pending = null;
    }

    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        Object key = primaryKey(object);
        if (key != null && find(object) >= 0) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        E copy = detached(object);
        writable(object.getClass()).add(copy);
        copy.realm = this;
        return copy;
    }

    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (primaryKeyField(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        E copy = detached(object);
        int index = find(object);
        if (index >= 0) writable(object.getClass()).set(index, copy);
        else writable(object.getClass()).add(copy);
        copy.realm = this;
        return copy;
    }

    public synchronized void delete(Class<? extends RealmObject> clazz) {
        writable(clazz).clear();
    }

    synchronized void remove(RealmObject object) {
        int index = find(object);
        if (index >= 0) writable(object.getClass()).remove(index);
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        HashMap<String, ArrayList<Object>> data = pending != null ? pending : load();
        List<E> items = new ArrayList<>();
        ArrayList<Object> stored = data.get(clazz.getName());
        if (stored != null) {
            for (Object o : stored) {
                ((E) o).realm = this;
                items.add((E) o);
            }
        }
        return new RealmQuery<>(this, items);
    }

    /**
     * Realm throws IllegalArgumentException for objects it does not manage; this stub copies any
     * serializable object through a serialize round trip.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (Iterator<E> it = objects.iterator(); it.hasNext(); ) {
            copies.add(detached(it.next()));
        }
        return copies;
    }

    private ArrayList<Object> writable(Class<?> clazz) {
        if (pending == null) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        ArrayList<Object> list = pending.get(clazz.getName());
        if (list == null) {
            list = new ArrayList<>();
            pending.put(clazz.getName(), list);
        }
        return list;
    }

    /** Index of the stored object with the same primary key (or, without one, the same contents). */
    private int find(RealmObject object) {
        ArrayList<Object> list = writable(object.getClass());
        Object key = primaryKey(object);
        boolean hasKey = primaryKeyField(object.getClass()) != null;
        for (int i = 0; i < list.size(); i++) {
            Object other = list.get(i);
            if (hasKey ? key != null && key.equals(primaryKey(other)) : Arrays.equals(bytes(other), bytes(object))) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, ArrayList<Object>> load() {
        File file = file();
        if (file.exists()) {
            try (ObjectInputStream in = new AppObjectInputStream(new FileInputStream(file))) {
                return (HashMap<String, ArrayList<Object>>) in.readObject();
            } catch (Exception e) {
                System.out.println("Realm: cannot read " + file + ", starting afresh: " + e);
            }
        }
        return new HashMap<>();
    }

    private File file() {
        return new File(context.getFilesDir(), name);
    }

    private static byte[] bytes(Object object) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not serializable: " + object.getClass(), e);
        }
        return buffer.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <E> E detached(E object) {
        try (ObjectInputStream in = new AppObjectInputStream(new ByteArrayInputStream(bytes(object)))) {
            return (E) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static Object primaryKey(Object object) {
        Field f = primaryKeyField(object.getClass());
        try {
            return f == null ? null : f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of the named field (also package-private ones) of a stored object. */
    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    /** Resolves the models through the loader that loaded this class (the app's). */
    private static class AppObjectInputStream extends ObjectInputStream {
        AppObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
