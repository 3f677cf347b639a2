// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: stores entity objects
// in SQLite (android.database.sqlite) by reflection. One table per entity class, named after the full
// class name with '.' as '_', created on first use. Columns: the non-static, non-transient fields of
// simple types (String, int, long, short, byte, boolean, double, float, their boxes, java.util.Date as
// milliseconds) of the class and its superclasses, named by @Column(column) or the field name. The key is
// the @Id field, else a field named "id" or "_id"; an int/long key is autoincrement, and 0 there means
// "not stored yet": the new row id is written back into the object. Values go in as "?" parameters.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

    private final SQLiteDatabase database;
    private boolean allowTransaction;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens (or creates) the database file. A new file just takes dbVersion; an existing file of another
     * version is handed to the listener before it takes dbVersion.
     */
    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener dbUpgradeListener) {
        // Each call opens its own connection here, whereas xUtils 2 keeps one DbUtils per database
        // name and hands back that instance.
        SQLiteDatabase database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        DbUtils db = new DbUtils(database);
        int oldVersion = database.getVersion();
        if (oldVersion != dbVersion) {
            // With no listener this stub keeps the old tables, whereas xUtils 2 drops all tables
            // when an existing file has another version.
            if (oldVersion != 0 && dbUpgradeListener != null) {
                dbUpgradeListener.onUpgrade(db, oldVersion, dbVersion);
            }
            database.setVersion(dbVersion);
        }
        return db;
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public void saveOrUpdate(Object entity) throws DbException {
        saveOrUpdateAll(Collections.singletonList(entity));
    }

    /**
     * Inserts each object, replacing the row with the same key. A null or empty list does nothing.
     */
    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        beginTransaction();
        try {
            for (Object entity : entities) {
                insertOrReplace(entity);
            }
            setTransactionSuccessful();
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            endTransaction();
        }
    }

    /**
     * When the entity's table does not exist yet, this stub creates it and returns an empty list
     * (findFirst gives null), whereas xUtils 2 returns null from both without creating the table.
     */
    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, false);
    }

    /**
     * The first row the selector finds, or null.
     */
    public <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = query(selector, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Deletes the row with the object's key.
     */
    public void delete(Object entity) throws DbException {
        deleteAll(Collections.singletonList(entity));
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        Table table = table(entityType);
        String sql = "DELETE FROM " + table.name;
        Object[] args = new Object[0];
        if (whereBuilder != null && whereBuilder.toString().length() > 0) {
            sql += " WHERE " + whereBuilder;
            args = whereBuilder.getArgs();
        }
        try {
            database.execSQL(sql, args);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes the row of each object's key. A null or empty list does nothing.
     */
    public void deleteAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        beginTransaction();
        try {
            for (Object entity : entities) {
                Table table = table(entity.getClass());
                if (table.id == null) {
                    throw new DbException("no key field in " + entity.getClass().getName());
                }
                database.execSQL("DELETE FROM " + table.name + " WHERE \"" + table.idColumn + "\"=?",
                        new Object[] { columnValue(table.id, entity) });
            }
            setTransactionSuccessful();
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            endTransaction();
        }
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] { tableOf(entityType).name });
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        execNonQuery("DROP TABLE " + tableOf(entityType).name);
    }

    public Cursor execQuery(String sql) throws DbException {
        try {
            return database.rawQuery(sql, null);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private void beginTransaction() {
        if (allowTransaction) {
            database.beginTransaction();
        }
    }

    private void setTransactionSuccessful() {
        if (allowTransaction) {
            database.setTransactionSuccessful();
        }
    }

    private void endTransaction() {
        if (allowTransaction) {
            database.endTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, boolean firstOnly) throws DbException {
        Table table = table(selector.getEntityType());
        List<T> rows = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selector.toString(), selector.getArgs());
            while (cursor.moveToNext()) {
                rows.add((T) table.read(cursor));
                if (firstOnly) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    private void insertOrReplace(Object entity) throws Exception {
        Table table = table(entity.getClass());
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        Object key = table.id == null ? null : table.id.get(entity);
        boolean newKey = table.autoIncrement && (key == null || ((Number) key).longValue() == 0);
        if (table.id != null && !newKey) {
            names.add(table.idColumn);
            values.add(columnValue(table.id, entity));
        }
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            names.add(column.getKey());
            values.add(columnValue(column.getValue(), entity));
        }
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(table.name).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "" : ",").append('"').append(names.get(i)).append('"');
            marks.append(i == 0 ? "?" : ",?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        SQLiteStatement statement = database.compileStatement(sql.toString());
        try {
            for (int i = 0; i < values.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
            }
            long rowId = statement.executeInsert();
            if (newKey) {
                Class<?> type = table.id.getType();
                table.id.set(entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
            }
        } finally {
            statement.close();
        }
    }

    /**
     * The table of the class, created if it does not exist yet.
     */
    private Table table(Class<?> entityType) throws DbException {
        Table table = tableOf(entityType);
        execNonQuery(table.createSql);
        return table;
    }

    private static synchronized Table tableOf(Class<?> entityType) {
        Table table = TABLES.get(entityType);
        if (table == null) {
            table = new Table(entityType);
            TABLES.put(entityType, table);
        }
        return table;
    }

    private static Object columnValue(Field field, Object entity) throws IllegalAccessException {
        Object value = field.get(entity);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        }
        return null;
    }

    private static String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column != null && column.column().length() > 0) {
            return column.column();
        }
        Id id = field.getAnnotation(Id.class);
        if (id != null && id.column().length() > 0) {
            return id.column();
        }
        return field.getName();
    }

    private static final class Table {
        final Class<?> type;
        final String name;
        final Field id;
        final String idColumn;
        final boolean autoIncrement;
        final Map<String, Field> columns = new LinkedHashMap<String, Field>();
        final String createSql;

        Table(Class<?> type) {
            this.type = type;
            // The @Table annotation is not read here: xUtils 2 takes the table name from
            // @Table(name) when given, and only otherwise from the class name.
            name = type.getName().replace('.', '_');
            id = findId(type);
            idColumn = id == null ? null : columnName(id);
            Class<?> idType = id == null ? null : id.getType();
            autoIncrement = idType == int.class || idType == Integer.class || idType == long.class
                    || idType == Long.class;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.equals(id)
                            || sqlType(field.getType()) == null || columns.containsKey(columnName(field))) {
                        continue;
                    }
                    field.setAccessible(true);
                    columns.put(columnName(field), field);
                }
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            if (id != null) {
                id.setAccessible(true);
                sql.append('"').append(idColumn).append("\" ").append(autoIncrement
                        ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(idType) + " PRIMARY KEY");
            }
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ", ").append('"').append(column.getKey())
                        .append("\" ").append(sqlType(column.getValue().getType()));
            }
            createSql = sql.append(')').toString();
        }

        /**
         * The @Id field, else a field named "id" or "_id", of the class or else of its superclasses.
         */
        private static Field findId(Class<?> type) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getAnnotation(Id.class) != null) {
                        return field;
                    }
                }
                for (Field field : c.getDeclaredFields()) {
                    if ("id".equals(field.getName()) || "_id".equals(field.getName())) {
                        return field;
                    }
                }
            }
            return null;
        }

        Object read(Cursor cursor) throws Exception {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            if (id != null) {
                readColumn(cursor, idColumn, id, entity);
            }
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                readColumn(cursor, column.getKey(), column.getValue(), entity);
            }
            return entity;
        }

        private static void readColumn(Cursor cursor, String column, Field field, Object entity) throws Exception {
            int i = cursor.getColumnIndex(column);
            if (i < 0) {
                return;
            }
            Class<?> t = field.getType();
            if (cursor.isNull(i)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            Object value;
            if (t == String.class) {
                value = cursor.getString(i);
            } else if (t == int.class || t == Integer.class) {
                value = cursor.getInt(i);
            } else if (t == long.class || t == Long.class) {
                value = cursor.getLong(i);
            } else if (t == short.class || t == Short.class) {
                value = cursor.getShort(i);
            } else if (t == byte.class || t == Byte.class) {
                value = (byte) cursor.getInt(i);
            } else if (t == boolean.class || t == Boolean.class) {
                value = cursor.getInt(i) == 1;
            } else if (t == double.class || t == Double.class) {
                value = cursor.getDouble(i);
            } else if (t == float.class || t == Float.class) {
                value = cursor.getFloat(i);
            } else {
                value = new Date(cursor.getLong(i));
            }
            field.set(entity, value);
        }
    }
}
