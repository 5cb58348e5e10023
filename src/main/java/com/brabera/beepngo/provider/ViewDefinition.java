package com.brabera.beepngo.provider;

import android.net.Uri;
import android.text.TextUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A view whose CREATE VIEW statement is built from its column mappings, join clause, where
 * clause, grouping and having clause.
 */
public abstract class ViewDefinition extends SchemaView {

    protected ViewDefinition(String name, String dirType, String itemType, Uri contentUri) {
        super(name, dirType, itemType, contentUri);
    }

    protected ViewDefinition(String name, Uri contentUri, String dirType, String itemType) {
        super(name, contentUri, dirType, itemType);
    }

    /** One result column of the view; toString() is its SQL. */
    public abstract static class ColumnDefinition {
        @Override
        public abstract String toString();
    }

    /**
     * table.column [AS alias], or an expression when table is null, or table.* for "*", or
     * FN([DISTINCT ]table.column) AS alias for an aggregate.
     */
    public static class ColumnMapping extends ColumnDefinition {
        private final String table;
        private final String column;
        private final String alias;
        private final String aggregate;
        private final boolean distinct;

        public ColumnMapping(String table, String column) {
            this(table, column, null);
        }

        public ColumnMapping(String table, String column, String alias) {
            this(table, column, alias, null, false);
        }

        public ColumnMapping(String table, String column, String alias, String aggregate,
                boolean distinct) {
            this.table = table;
            this.column = column;
            this.alias = alias;
            this.aggregate = aggregate;
            this.distinct = distinct;
        }

        String getExpression() {
            String expression = table == null ? column : table + "." + column;
            return aggregate == null ? expression
                    : aggregate + "(" + (distinct ? "DISTINCT " : "") + expression + ")";
        }

        @Override
        public String toString() {
            return alias == null ? getExpression() : getExpression() + " AS " + alias;
        }
    }

    /** The parent's value where it has one, else the row's own: COALESCE(parent,own) [AS alias]. */
    public static class MergedColumn extends ColumnDefinition {
        private final String alias;
        private final ColumnMapping parent;
        private final ColumnMapping own;

        public MergedColumn(String alias, ColumnMapping parent, ColumnMapping own) {
            this.alias = alias;
            this.parent = parent;
            this.own = own;
        }

        @Override
        public String toString() {
            String expression = "COALESCE(" + parent.getExpression() + "," + own.getExpression() + ")";
            return alias == null ? expression : expression + " AS " + alias;
        }
    }

    protected abstract ColumnDefinition[] getColumns(int version);

    protected abstract String getJoinClause(int version);

    protected String getWhereClause(int version) {
        return null;
    }

    protected String getGroupBy(int version) {
        return null;
    }

    protected String getHavingClause(int version) {
        return null;
    }

    @Override
    public String createViewSql(int version) {
        StringBuilder sb = new StringBuilder("CREATE VIEW ").append(name).append(" AS SELECT ")
                .append(TextUtils.join(",", getColumns(version)))
                .append(" FROM ").append(getJoinClause(version));
        String where = getWhereClause(version);
        if (where != null) {
            sb.append(" WHERE ").append(where);
        }
        String groupBy = getGroupBy(version);
        if (groupBy != null) {
            sb.append(" GROUP BY ").append(groupBy);
        }
        String having = getHavingClause(version);
        if (having != null) {
            sb.append(" HAVING ").append(having);
        }
        return sb.append(';').toString();
    }

    /**
     * Puts each aggregate expression in place of the projection column of the same name; the
     * ones not named are added after a "*" projection (a null projection counts as "*").
     */
    protected String[] withAggregates(String[] projection, String[] names, String[] expressions) {
        String[] result = projection == null ? new String[] {"*"} : projection.clone();
        boolean all = ArrayUtils.contains(result, "*");
        for (int i = 0; i < names.length; i++) {
            int index = ArrayUtils.indexOf(result, names[i]);
            if (index >= 0) {
                result[index] = expressions[i];
            } else if (all) {
                result = ArrayUtils.add(result, expressions[i]);
            }
        }
        return result;
    }
}
