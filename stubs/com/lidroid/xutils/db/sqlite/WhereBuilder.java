// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: builds a WHERE clause
// with the values as "?" parameters. Operators: =, !=, <>, <, >, <=, >=, like, in, not in (the value of
// in is an array or an Iterable); = and != with a null value become IS NULL / IS NOT NULL.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {

    final StringBuilder sql = new StringBuilder();
    final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append("AND", columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        return append("OR", columnName, op, value);
    }

    /**
     * Adds the other builder's conditions as one parenthesised group.
     */
    WhereBuilder append(String logic, WhereBuilder group) {
        if (group.sql.length() > 0) {
            if (sql.length() > 0) {
                sql.append(' ').append(logic).append(' ');
            }
            sql.append('(').append(group.sql).append(')');
            args.addAll(group.args);
        }
        return this;
    }

    /**
     * Only in and not in take a list here. xUtils also takes between and not between with a
     * two-value array; in this stub that array falls to the last branch as one parameter.
     */
    private WhereBuilder append(String logic, String columnName, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(' ').append(logic).append(' ');
        }
        sql.append(columnName);
        if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            sql.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        } else if ("in".equalsIgnoreCase(op) || "not in".equalsIgnoreCase(op)) {
            List<Object> items = new ArrayList<Object>();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    items.add(item);
                }
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            } else {
                items.add(value);
            }
            sql.append(' ').append(op).append(" (");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sql.append(',');
                }
                appendValue(items.get(i));
            }
            sql.append(')');
        } else {
            sql.append(' ').append(op).append(' ');
            appendValue(value);
        }
        return this;
    }

    private void appendValue(Object value) {
        if (value == null) {
            sql.append("NULL");
            return;
        }
        sql.append('?');
        if (value instanceof Boolean) {
            args.add((Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            args.add(((Date) value).getTime());
        } else {
            args.add(value);
        }
    }

    /**
     * The parameter values, in the order of the "?" in toString().
     */
    public Object[] getArgs() {
        return args.toArray();
    }

    /**
     * Gives the clause with "?" marks, where xUtils' toString writes the values inline, so this
     * text alone cannot be run without getArgs().
     */
    @Override
    public String toString() {
        return sql.toString();
    }
}
