/*
 * Replacement for LitePal's entry point (org.litepal.android:core), which no registry here serves.
 * It reads assets/litepal.xml (database name, version, mapped classes) and opens that database on
 * Android's SQLite, with one table per mapped class.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    public static void initialize(Context context) {
        sContext = context;
        sDatabase = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            String name = "litepal";
            int version = 1;
            final List<String> mappings = new ArrayList<>();
            try (InputStream in = sContext.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "utf-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("dbname".equals(parser.getName())) {
                        name = parser.getAttributeValue(null, "value");
                    } else if ("version".equals(parser.getName())) {
                        version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                    } else if ("mapping".equals(parser.getName())) {
                        mappings.add(parser.getAttributeValue(null, "class"));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("litepal.xml can't be read", e);
            }
            sDatabase = new SQLiteOpenHelper(sContext, name + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db, mappings);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // A version bump here only creates tables that are missing, and existing
                    // tables keep their columns. LitePal instead alters the existing tables to
                    // match the mapped classes.
                    createTables(db, mappings);
                }
            }.getWritableDatabase();
        }
        return sDatabase;
    }

    private static void createTables(SQLiteDatabase db, List<String> mappings) {
        for (String className : mappings) {
            try {
                Class<?> model = Class.forName(className);
                StringBuilder sql = new StringBuilder("create table if not exists ")
                        .append(model.getSimpleName()).append(" (id integer primary key autoincrement");
                for (Field field : DataSupport.columns(model)) {
                    if ("id".equals(field.getName())) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    sql.append(", ").append(field.getName())
                            .append(type == int.class || type == long.class ? " integer" : " text");
                    Column column = field.getAnnotation(Column.class);
                    if (column != null && column.unique()) {
                        sql.append(" unique");
                    }
                }
                db.execSQL(sql.append(")").toString());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("mapped class not found: " + className, e);
            }
        }
    }
}
