/*
 * Replacement for LitePal's DataSupport (org.litepal.android:core), which no registry here serves.
 * A model class is one table and each of its fields one column; the field "id" is the row id and
 * is set on the object when it is saved. Conditions are a where clause followed by its arguments,
 * bound as parameters. The async forms deliver their result on the main thread.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {

    /**
     * Inserts the object, or updates its row when it already has one.
     */
    public boolean save() {
        long id = rowId();
        if (id > 0 && update(id) > 0) {
            return true;
        }
        long rowId = LitePal.getDatabase().insert(getClass().getSimpleName(), null, values());
        if (rowId == -1) {
            return false;
        }
        setRowId(rowId);
        return true;
    }

    /**
     * Every stored field is written, including nulls and zeros. LitePal's update skips fields that
     * are still at their default value unless setToDefault names them.
     */
    public int update(long id) {
        return LitePal.getDatabase().update(getClass().getSimpleName(), values(), "id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * The update runs at once on the calling thread, and only the callback is posted to the main
     * thread. LitePal does the work on a background thread.
     */
    public UpdateOrDeleteExecutor updateAsync(long id) {
        return new UpdateOrDeleteExecutor(update(id));
    }

    /**
     * Updates every row the conditions match, or saves the object when they match none.
     */
    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            return save();
        }
        List<DataSupport> found = new ArrayList<DataSupport>(where(conditions).find(getClass()));
        if (found.isEmpty()) {
            return save();
        }
        for (DataSupport row : found) {
            update(row.rowId());
        }
        setRowId(found.get(0).rowId());
        return true;
    }

    public int delete() {
        return LitePal.getDatabase().delete(getClass().getSimpleName(), "id = ?",
                new String[]{String.valueOf(rowId())});
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    /**
     * The query also runs synchronously before this returns. Only delivery of the result is
     * deferred to the main thread.
     */
    public static FindMultiExecutor findAllAsync(Class<?> modelClass) {
        return new FindMultiExecutor(findAll(modelClass));
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /**
     * The stored fields of a model class: every field of it and its superclasses below
     * DataSupport that is neither static nor transient.
     */
    public static List<Field> columns(Class<?> model) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = model; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                if ("id".equals(field.getName())) {
                    continue;
                }
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Number) {
                    // Every Number is stored as its long value, so float and double fields lose
                    // their fraction, which LitePal keeps in a real column.
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private long rowId() {
        try {
            return idField(getClass()).getLong(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setRowId(long id) {
        try {
            idField(getClass()).setLong(this, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field idField(Class<?> model) {
        for (Field field : columns(model)) {
            if ("id".equals(field.getName())) {
                return field;
            }
        }
        // A model must declare its own id field here. LitePal keeps the row id in a field of its
        // base class and needs none.
        throw new IllegalStateException(model.getName() + " has no id field");
    }

    public static class ClusterQuery {
        private final String[] conditions;

        ClusterQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            String where = conditions.length > 0 ? conditions[0] : null;
            String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
            SQLiteDatabase db = LitePal.getDatabase();
            List<T> rows = new ArrayList<>();
            try (Cursor cursor = db.query(modelClass.getSimpleName(), null, where, args, null, null, "id")) {
                while (cursor.moveToNext()) {
                    T row = modelClass.getDeclaredConstructor().newInstance();
                    for (Field field : columns(modelClass)) {
                        int index = cursor.getColumnIndex(field.getName());
                        if (index < 0 || cursor.isNull(index)) {
                            continue;
                        }
                        if (field.getType() == int.class) {
                            field.setInt(row, cursor.getInt(index));
                        } else if (field.getType() == long.class) {
                            field.setLong(row, cursor.getLong(index));
                        } else {
                            field.set(row, cursor.getString(index));
                        }
                    }
                    rows.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return rows;
        }
    }

    public static class FindMultiExecutor {
        private final List<?> result;

        FindMultiExecutor(List<?> result) {
            this.result = result;
        }

        public void listen(final FindMultiCallback callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(result);
                }
            });
        }
    }

    public static class UpdateOrDeleteExecutor {
        private final int rowsAffected;

        UpdateOrDeleteExecutor(int rowsAffected) {
            this.rowsAffected = rowsAffected;
        }

        public void listen(final UpdateOrDeleteCallback callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(rowsAffected);
                }
            });
        }
    }
}
