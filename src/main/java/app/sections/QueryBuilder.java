package app.sections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds simple SELECT / INSERT / UPDATE / DELETE statements for one table from column maps. */
public class QueryBuilder {

    /** Equality conditions used by every statement. */
    public final LinkedHashMap<String, Object> conditions = new LinkedHashMap<>();
    /** Column values: SET part of an update, columns of an insert, extra conditions of a select. */
    public final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Conditions of an update or delete. */
    public final LinkedHashMap<String, Object> whereValues = new LinkedHashMap<>();

    private final String table;
    private final ArrayList<String> textConditions = new ArrayList<>();

    public QueryBuilder(String table) {
        this.table = table;
    }

    /** Key column of the row (part of the insert and of the update/delete condition). */
    public void setKey(String column, int value) {
        whereValues.put(column, value);
    }

    /** Adds "column LIKE '%value%'" (contains) or "column = 'value'". */
    public void where(String column, String value, boolean contains) {
        if (contains) {
            textConditions.add(column + " LIKE " + quote("%" + value + "%"));
        } else {
            textConditions.add(column + "=" + quote(value));
        }
    }

    public static String quote(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static void appendConditions(StringBuilder where, Map<String, Object> map) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            where.append(where.length() == 0 ? "" : " AND ");
            if (e.getValue() == null) {
                where.append(e.getKey()).append(" IS NULL");
            } else {
                where.append(e.getKey()).append('=').append(quote(e.getValue()));
            }
        }
    }

    private String whereClause(boolean withValues) {
        StringBuilder where = new StringBuilder();
        appendConditions(where, conditions);
        if (withValues) {
            appendConditions(where, values);
        }
        appendConditions(where, whereValues);
        for (String t : textConditions) {
            where.append(where.length() == 0 ? "" : " AND ").append(t);
        }
        return where.length() == 0 ? "" : " WHERE " + where;
    }

    /** SELECT columns FROM table WHERE all conditions (values included). */
    public String build(String... columns) {
        String cols = columns == null || columns.length == 0 ? "*" : String.join(", ", columns);
        return "SELECT " + cols + " FROM " + table + whereClause(true);
    }

    public String selectSql(String column) {
        return build(column);
    }

    public String buildDelete() {
        return "DELETE FROM " + table + whereClause(false);
    }

    /** INSERT OR REPLACE of key columns and values. */
    public String buildInsert() {
        LinkedHashMap<String, Object> all = new LinkedHashMap<>(conditions);
        all.putAll(whereValues);
        all.putAll(values);
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (cols.length() > 0) {
                cols.append(", ");
                vals.append(", ");
            }
            cols.append(e.getKey());
            vals.append(quote(e.getValue()));
        }
        return "INSERT OR REPLACE INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
    }

    public String buildUpdate() {
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (set.length() > 0) {
                set.append(", ");
            }
            set.append(e.getKey()).append('=').append(quote(e.getValue()));
        }
        return "UPDATE " + table + " SET " + set + whereClause(false);
    }
}
