// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: builds the SELECT of
// DbUtils.findAll/findFirst for one entity class, with the values as "?" parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike xUtils, whose Selector writes the values into the SQL text, this one leaves a "?" for
 * each value, so its string only runs together with getArgs().
 */
public class Selector {

    private final Class<?> entityType;
    private final WhereBuilder whereBuilder = WhereBuilder.b();
    private final List<String> orderBy = new ArrayList<String>();
    private int limit = -1;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector and(WhereBuilder where) {
        whereBuilder.append("AND", where);
        return this;
    }

    public Selector orderBy(String columnName) {
        orderBy.add(columnName);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add(desc ? columnName + " DESC" : columnName);
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /**
     * The parameter values as text (SQLite's column affinity compares them with numeric columns as
     * numbers), in the order of the "?" in toString().
     */
    public String[] getArgs() {
        String[] args = new String[whereBuilder.args.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(whereBuilder.args.get(i));
        }
        return args;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(entityType.getName().replace('.', '_'));
        if (whereBuilder.sql.length() > 0) {
            sql.append(" WHERE ").append(whereBuilder);
        }
        for (int i = 0; i < orderBy.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ",").append(orderBy.get(i));
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
