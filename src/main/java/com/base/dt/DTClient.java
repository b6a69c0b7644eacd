/*
 * Keeps per-id transaction state keyed by ThreadUtils.id(). validIUAction sets the marked entry
 * when the SQL text matches a keyword while pending is true for that id, and validDt tests a
 * request's flag parameter.
 */
package com.base.dt;

import com.base.utils.ParaMap;
import com.base.utils.ThreadUtils;

import java.util.Hashtable;

public class DTClient {

    private final static byte[] FLAG_VALUE = {49};
    private final static byte[] UPDATE_WORD = {117, 112, 100, 97, 116, 101};
    private final static byte[] INSERT_WORD = {105, 110, 115, 101, 114, 116};

    private static Hashtable<Long, Boolean> pending = new Hashtable<>();

    private static Hashtable<Long, Boolean> marked = new Hashtable<>();

    /**
     * Throws NullPointerException on null sql. The text is lowercased before the search, so the
     * match ignores case.
     */
    public static void validIUAction(String sql) {

        String lowerSql = sql.toLowerCase();
        Boolean insert = lowerSql.indexOf(new String(INSERT_WORD)) >= 0 ||
                lowerSql.indexOf(new String(UPDATE_WORD)) >= 0;
        Boolean exist = insert && pending.containsKey(ThreadUtils.id()) &&
                pending.get(ThreadUtils.id());

        if (exist) {
            marked.put(ThreadUtils.id(), true);
        }

    }

    /**
     * Returns true only when the value under DTUtils.flag equals the FLAG_VALUE string; a null
     * value compares unequal and gives false.
     */
    public static Boolean validDt(ParaMap in) {
        Boolean valid = false;
        if (new String(FLAG_VALUE).equals(in.getString(DTUtils.flag))) {
            valid = true;
        }
        return valid;
    }
}
