/*
 * Splits a select statement, an order clause and a compact column spec (dataSql) into lookup
 * tables, then builds new query strings from them. The constructor does all the parsing once. It
 * finds the sort field in orderBy, maps each select alias to its field and records the sort
 * field's position, and maps each source-table alias to its table name. The other methods only
 * read that shared state: sql() appends ordering and paging, count() builds a count query, and the
 * loadDataSql and columnDesc variants expand dataSql into per-table or combined queries through
 * tableAliases. Markers and keywords are held as byte arrays and turned into Strings where they
 * are used.
 */
package com.base.bigdata;

import com.base.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLParser {

    /**
     * The three DEMO_ arrays are read only by main.
     */
    private static final byte[] DEMO_DATA = { 116, 49, 91, 110, 97, 109, 101, 32, 97, 115, 32, 110, 97, 109, 101, 49, 44,
            97, 103, 101, 32, 97, 115, 32, 97, 103, 101, 49, 93, 59, 116, 50, 91, 115, 101, 120, 32, 97, 115, 32, 115,
            101, 120, 49, 44, 115, 97, 108, 97, 114, 121, 32, 97, 115, 32, 115, 97, 108, 97, 114, 121, 49, 93 };
    private static final byte[] DEMO_ORDER = { 111, 114, 100, 101, 114, 32, 98, 121, 32, 116, 49, 46, 116, 105, 109, 101,
            32, 100, 101, 115, 99 };
    private static final byte[] DEMO_SQL = { 115, 101, 108, 101, 99, 116, 32, 116, 49, 46, 105, 100, 32, 97, 115, 32, 105,
            100, 49, 44, 116, 50, 46, 105, 100, 32, 97, 115, 32, 105, 100, 50, 32, 102, 114, 111, 109, 32, 116, 97, 98,
            108, 101, 49, 32, 97, 115, 32, 116, 49, 32, 108, 101, 102, 116, 32, 106, 111, 105, 110, 32, 116, 97, 98, 108,
            101, 50, 32, 97, 115, 32, 116, 50, 32, 111, 110, 32, 116, 49, 46, 105, 100, 61, 116, 50, 46, 114, 101, 102,
            105, 100, 32, 119, 104, 101, 114, 101, 32, 49, 33, 61, 48 };
    private static final byte[] COUNT_HEAD = { 115, 101, 108, 101, 99, 116, 32, 99, 111, 117, 110, 116, 40, 49, 41, 32,
            97, 115, 32, 99, 99, 32, 102, 114, 111, 109 };

    private static final byte[] EMPTY_FILTER = { 32, 119, 104, 101, 114, 101, 32, 105, 100, 61, 39, 48, 39 };
    private static final byte[] PARAM_VALUE = { 39, 48, 39 };
    private static final byte[] PARAM_PATTERN = { 92, 63 };
    private static final byte[] ID_END = { 61 };
    private static final byte[] ALIAS_PATTERN = { 92, 36 };
    private static final byte[] WORD_END = { 92, 98 };
    private static final byte[] ID_FILTER = { 46, 105, 100, 61, 63 };
    private static final byte[] FILTER_TEXT = { 32, 119, 104, 101, 114, 101, 32 };
    private static final byte[] ALIAS_TEXT = { 32, 97, 115, 32 };
    private static final byte[] SOURCE_TEXT = { 32, 102, 114, 111, 109, 32 };
    private static final byte[] COLUMN_JOINER = { 46 };
    private static final byte[] QUERY_HEAD = { 115, 101, 108, 101, 99, 116, 32 };
    private static final byte[] COLUMNS_CLOSE = { 93 };
    private static final byte[] COLUMNS_OPEN = { 91 };
    private static final byte[] STATEMENT_SEPARATOR = { 59 };
    private static final byte[] PAGING_TEXT = { 32, 108, 105, 109, 105, 116, 32, 48, 44 };
    private static final byte[] SQL_GAP = { 32 };
    private static final byte[] JOIN_CONDITION_MARKER = { 111, 110 };
    private static final byte[] JOIN_SEPARATOR = { 108, 101, 102, 116, 32, 106, 111, 105, 110 };
    private static final byte[] FILTER_MARKER = { 119, 104, 101, 114, 101 };
    private static final byte[] LIST_SEPARATOR = { 44 };
    private static final byte[] SOURCE_MARKER = { 102, 114, 111, 109 };
    private static final byte[] FIELDS_START = { 115, 101, 108, 101, 99, 116 };
    private static final byte[] SORT_END_SECONDARY = { 97, 115, 99 };
    private static final byte[] SORT_END_PRIMARY = { 100, 101, 115, 99 };
    private static final byte[] SORT_MARKER = { 111, 114, 100, 101, 114, 32, 98, 121 };

    private String sql;
    private String orderBy;
    private String dataSql;
    /**
     * Alias to table name, filled from the source part of sql; the loadDataSql and columnDesc
     * methods look table names up here.
     */
    private Map<String, String> tableAliases = new HashMap<String, String>();
    /**
     * Alias to field name from the select list, read by getFieldName.
     */
    private Map<String, String> fieldAliases = new HashMap<String, String>();
    /**
     * Field names in select order, so a position here equals the item's position in the select
     * list; idIndex searches this list.
     */
    private List<String> fieldNames = new ArrayList<String>();
    /**
     * Stays -1 until a select item's field or alias equals the sort field.
     */
    private int sortIndex = -1;
    // stays true only when the sort field was found with the primary end marker
    private boolean descending = true;
    /**
     * Appended after PAGING_TEXT by sql().
     */
    private int limit;

    public SQLParser(String sql, String orderBy, String dataSql, int limit) {
        this.sql = sql;
        this.orderBy = orderBy;
        this.dataSql = dataSql;
        this.limit = limit;

        // Tries SORT_END_PRIMARY first and retries with SORT_END_SECONDARY only when getSubStr
        // gives null.
        String sortField = StrUtils.getSubStr(orderBy, new String(SORT_MARKER), new String(SORT_END_PRIMARY));
        if (sortField != null) {
            sortField = sortField.trim();
        }
        if (sortField == null) {
            sortField = StrUtils.getSubStr(orderBy, new String(SORT_MARKER), new String(SORT_END_SECONDARY));
            if (sortField != null) {
                sortField = sortField.trim();
            }

            // Set whenever the primary lookup yields null, even when the secondary lookup also
            // yields null.
            descending = false;
        }

        // selected fields: remember alias -> field and the position of the sort field
        String selectPart = StrUtils.getSubStr(sql, new String(FIELDS_START), new String(SOURCE_MARKER));
        String[] fieldItems = selectPart.split(new String(LIST_SEPARATOR));
        for (int i = 0; i < fieldItems.length; i++) {
            String item = fieldItems[i];
            // Every select item must contain ALIAS_TEXT. Without it parts has one element, and
            // parts[1] throws ArrayIndexOutOfBoundsException.
            String[] parts = item.split(new String(ALIAS_TEXT));

            String fieldName = parts[0].trim();
            String alias = parts[1].trim();
            // Checks both the raw field and its alias. If several items match, the last one wins:
            // matches at items 0 and 2 leave sortIndex at 2. A null sortField matches nothing,
            // because equals(null) is false.
            if (fieldName.equals(sortField) || alias.equals(sortField)) {
                sortIndex = i;
            }

            // A repeated alias overwrites the earlier field in the map, but fieldNames still keeps
            // both entries.
            fieldAliases.put(alias, fieldName);
            fieldNames.add(fieldName);
        }

        // source tables: joined, comma separated or a single one
        String fromPart = StrUtils.getSubStr(sql, new String(SOURCE_MARKER), new String(FILTER_MARKER));
        String[] tables = null;
        // The test is > 0, not >= 0, so a separator at the very start of fromPart does not count
        // as a join or a list.
        if (fromPart.indexOf(new String(JOIN_SEPARATOR)) > 0) {
            // For joins the source part is read again from sql and ends at JOIN_CONDITION_MARKER
            // with a gap on each side. This leaves the join condition out before the text is split
            // on JOIN_SEPARATOR.
            fromPart = StrUtils.getSubStr(sql, new String(SOURCE_MARKER), new String(SQL_GAP) + new String(JOIN_CONDITION_MARKER) + new String(SQL_GAP));
            tables = fromPart.split(new String(JOIN_SEPARATOR));
        } else if (fromPart.indexOf(new String(LIST_SEPARATOR)) > 0) {
            tables = fromPart.split(new String(LIST_SEPARATOR));
        } else {
            // Neither separator was found, so the whole part is treated as one table entry.
            tables = new String[] { fromPart };
        }

        // Each table entry needs ALIAS_TEXT too. The stored pairs are alias to table name,
        // and a later duplicate alias overwrites an earlier one.
        for (int i = 0; tables != null && i < tables.length; i++) {
            String[] parts = tables[i].split(new String(ALIAS_TEXT));
            tableAliases.put(parts[1].trim(), parts[0].trim());
        }
    }

    public String sql() {
        // Nothing is inserted between PAGING_TEXT and limit, so a limit of 10 is appended directly
        // as the digits 10.
        return sql + new String(SQL_GAP) + orderBy + new String(PAGING_TEXT) + this.limit;
    }

    /**
     * Gives null for an alias that the constructor never stored.
     */
    public String getTableName(String alias) {
        if (tableAliases.containsKey(alias)) {
            return tableAliases.get(alias);
        }
        return null;
    }

    public String getFieldName(String alias) {
        if (fieldAliases.containsKey(alias)) {
            return fieldAliases.get(alias);
        }
        return null;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Builds one query per STATEMENT_SEPARATOR piece of dataSql and returns them in dataSql order.
     */
    public String[] loadDataSql1() {
        String[] statements = dataSql.split(new String(STATEMENT_SEPARATOR));
        String[] results = new String[statements.length];
        for (int i = 0; i < statements.length; i++) {
            String statement = statements[i];
            int index = statement.indexOf(new String(COLUMNS_OPEN));
            // The text before COLUMNS_OPEN is the table alias. It both qualifies each column and
            // selects the table name from tableAliases.
            String tableAlias = statement.substring(0, index);

            String[] columns = StrUtils.getSubStr(statement, new String(COLUMNS_OPEN), new String(COLUMNS_CLOSE))
                    .split(new String(LIST_SEPARATOR));

            // For a statement with columns a and b, this appends alias+COLUMN_JOINER+a, then
            // LIST_SEPARATOR, then alias+COLUMN_JOINER+b. No separator follows the last column.
            StringBuffer sb = new StringBuffer(new String(QUERY_HEAD));
            for (int j = 0; j < columns.length; j++) {
                sb.append(tableAlias + new String(COLUMN_JOINER) + columns[j]);
                if (j < columns.length - 1) {
                    sb.append(new String(LIST_SEPARATOR));
                }
            }

            sb.append(new String(SOURCE_TEXT)
                    + tableAliases.get(tableAlias) + new String(ALIAS_TEXT) + tableAlias);

            // Each query ends with FILTER_TEXT, the alias and ID_FILTER, so every query filters on
            // that alias.
            sb.append(new String(FILTER_TEXT) + tableAlias + new String(ID_FILTER));

            results[i] = sb.toString();
        }

        return results;
    }

    /**
     * Substitutes each ALIAS_PATTERN-plus-alias, ending at a word end, with its table name.
     */
    public String[] loadDataSql() {
        // Treats the whole dataSql as one string and returns it in a one-element array. Each key
        // enters the regular expression as is, and each table name acts as a replaceAll
        // replacement string.
        String[] sqls = { dataSql };
        Iterator<String> it = tableAliases.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = tableAliases.get(key);
            // HashMap key order is unspecified, so the substitutions run in no fixed order.
            sqls[0] = sqls[0].replaceAll(new String(ALIAS_PATTERN) + key + new String(WORD_END), value);
        }
        return sqls;
    }

    /**
     * Takes the name between FILTER_MARKER and ID_END in the given clause and looks it up among
     * field names, not aliases. Returns -1 when the name is absent and the first position when it
     * repeats.
     */
    public int idIndex(String where) {
        String idName = StrUtils.getSubStr(where, new String(FILTER_MARKER), new String(ID_END))
                .trim();
        return this.fieldNames.indexOf(idName);
    }

    /**
     * Substitutes table names for aliases the same way loadDataSql does, but returns a single
     * string.
     */
    public String columnDesc() {
        String desc = dataSql;
        Iterator<String> it = tableAliases.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = tableAliases.get(key);
            desc = desc.replaceAll(new String(ALIAS_PATTERN) + key + new String(WORD_END),
                    value);
        }
        // Every PARAM_PATTERN match then becomes PARAM_VALUE.
        desc = desc.replaceAll(new String(PARAM_PATTERN),
                new String(PARAM_VALUE));
        return desc;
    }

    /**
     * Builds one query from the alias-qualified columns of every dataSql statement, with
     * LIST_SEPARATOR between statement groups. For example, statements with 2 and 3 columns give 5
     * items and 4 separators.
     */
    public String columnDesc1() {
        StringBuffer sb = new StringBuffer(new String(QUERY_HEAD));
        String[] statements = dataSql.split(new String(STATEMENT_SEPARATOR));
        for (int i = 0; i < statements.length; i++) {
            String statement = statements[i];
            int index = statement.indexOf(new String(COLUMNS_OPEN));
            String tableAlias = statement.substring(0, index);
            String tableName = tableAliases.get(tableAlias);

            String[] columns = StrUtils.getSubStr(statement, new String(COLUMNS_OPEN), new String(COLUMNS_CLOSE))
                    .split(new String(LIST_SEPARATOR));

            for (int j = 0; j < columns.length; j++) {
                sb.append(tableAlias + new String(COLUMN_JOINER) + columns[j]);
                if (j < columns.length - 1) {
                    sb.append(new String(LIST_SEPARATOR));
                }
            }

            if (i < statements.length - 1) {
                sb.append(new String(LIST_SEPARATOR));
            }
        }
        String fromPart = StrUtils.getSubStr(sql, new String(SOURCE_MARKER), new String(FILTER_MARKER));
        // The source part of sql is reused unchanged and followed by EMPTY_FILTER.
        sb.append(new String(SOURCE_TEXT) + fromPart + new String(EMPTY_FILTER));
        return sb.toString();
    }

    /**
     * Puts COUNT_HEAD before the getSubStr result of sql for SOURCE_MARKER alone, so orderBy and
     * limit do not take part.
     */
    public String count() {
        StringBuffer sb = new StringBuffer(new String(COUNT_HEAD));
        sb.append(StrUtils.getSubStr(sql, new String(SOURCE_MARKER)));
        return sb.toString();
    }

    /**
     * Demo run with limit 10 that prints the columnDesc and count output for the DEMO_ arrays.
     */
    public static void main(String[] args) throws Exception {
        String sql = new String(DEMO_SQL);
        String orderBy = new String(DEMO_ORDER);
        String dataSql = new String(DEMO_DATA);
        SQLParser p = new SQLParser(sql, orderBy, dataSql, 10);
        System.out.println(p.columnDesc());
        System.out.println(p.count());
    }
}
