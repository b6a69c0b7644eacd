/*
 * Static helpers for working with text. They check whether text is absent or fits a pattern,
 * search text ignoring case, and read and edit strings of name/value pairs. They also split text,
 * extract pieces, convert text to numbers and dates, and fill indexed placeholders. Every text
 * constant is kept as a byte array and rebuilt with new String(bytes) wherever it is used. isNull
 * guards most entry points, so null, the empty string and the two NULL_LIKE texts all count as
 * absent input. Overloads with fewer arguments fill in defaults and delegate to the form with the
 * most arguments.
 */
package com.base.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * 字符串工具类。
 */
public class StrUtils {

    private static final byte[] SAMPLE_ARG_5       = new byte[]{101, 101, 101};
    private static final byte[] SAMPLE_ARG_4       = new byte[]{100, 100, 100};
    private static final byte[] SAMPLE_ARG_3       = new byte[]{99, 99, 99};
    private static final byte[] SAMPLE_ARG_2       = new byte[]{98, 98, 98};
    private static final byte[] SAMPLE_ARG_1       = new byte[]{97, 97, 97};
    /**
     * Template that main formats with five sample arguments.
     */
    private static final byte[] SAMPLE_TEXT        = new byte[]{49, 49, 49, 123, 48, 125, 50, 50, 50, 123, 49, 125, 51, 51, 51, 123, 48, 125, 52, 52, 52, 123, 50, 125, 53, 53, 53, 123, 49,
            125, 54, 54, 54, 123, 51, 125                                                                                                                                                           };
    /**
     * Used with ORACLE_MARKER by parseOracleErrorMessage to cut the message text out of an error
     * string.
     */
    private static final byte[] ORACLE_SEPARATOR   = new byte[]{58, 32};
    private static final byte[] ORACLE_MARKER      = new byte[]{79, 82, 65, 45};
    /**
     * format joins PLACEHOLDER_PREFIX, an argument index and this suffix into a regular
     * expression, so both arrays are regex source rather than literal text.
     */
    private static final byte[] PLACEHOLDER_SUFFIX = new byte[]{92, 125};
    private static final byte[] PLACEHOLDER_PREFIX = new byte[]{92, 123};
    /**
     * SimpleDateFormat pattern used by the one-argument dateToString, stringToDate and
     * isDateFormat overloads.
     */
    private static final byte[] DEFAULT_DATE_PATTERN    = new byte[]{121, 121, 121, 121, 45, 77, 77, 45, 100, 100, 32, 72, 72, 58, 109, 109, 58, 115, 115};
    /**
     * Pattern strToDate parses with, after isDate has accepted the text.
     */
    private static final byte[] DATE_PATTERN            = new byte[]{121, 121, 121, 121, 45, 77, 77, 45, 100, 100};
    /**
     * Pair and value separators that every pair method falls back to when the caller's separator
     * is null-like.
     */
    private static final byte[] DEFAULT_PAIR_SEP   = new byte[]{59};
    private static final byte[] DEFAULT_VALUE_SEP  = new byte[]{61};
    /**
     * Message of the NullPointerException thrown by lastIndexOfIgnoreCase. Its bytes lie above
     * 127, so the decoded text depends on the platform default charset that new String(byte[])
     * uses.
     */
    private static final byte[] NULL_MESSAGE       = new byte[]{-24, -66, -109, -27, -123, -91, -25, -102, -124, -27, -113, -126, -26, -107, -80, -28, -72, -70, -25, -87, -70};
    /**
     * The *_REGEX arrays are used only through String.matches, which needs the whole input to fit
     * and compiles the pattern again on each call.
     */
    private static final byte[] VARIABLE_REGEX     = new byte[]{94, 40, 91, 97, 45, 122, 65, 45, 90, 95, 92, 120, 55, 102, 45, 92, 120, 102, 102, 93, 91, 97, 45, 122, 65, 45, 90, 48, 45, 57, 95,
            92, 120, 55, 102, 45, 92, 120, 102, 102, 93, 42, 41                                                                                                                                     };
    private static final byte[] IP_REGEX           = new byte[]{94, 40, 92, 100, 123, 49, 44, 50, 125, 124, 49, 92, 100, 92, 100, 124, 50, 91, 48, 45, 52, 93, 92, 100, 124, 50, 53, 91, 48, 45, 53, 93, 41, 92, 46, 40, 92, 100, 123, 49, 44, 50, 125, 124, 49, 92, 100, 92, 100, 124, 50, 91, 48, 45, 52, 93, 92, 100, 124, 50, 53, 91, 48, 45, 53, 93, 41, 92, 46, 40, 92, 100, 123, 49, 44, 50, 125, 124, 49, 92, 100, 92, 100, 124, 50, 91, 48, 45, 52, 93, 92, 100, 124, 50, 53, 91, 48, 45, 53, 93, 41, 92, 46, 40, 92, 100, 123, 49, 44, 50, 125, 124, 49, 92, 100, 92, 100, 124, 50, 91, 48, 45, 52, 93, 92, 100, 124, 50, 53, 91, 48, 45, 53, 93, 41, 36};
    private static final byte[] URL_REGEX          = new byte[]{94, 91, 97, 45, 122, 65, 45, 122, 93, 43, 58, 47, 47, 40, 92, 119, 43, 40, 45, 92, 119, 43, 41, 42, 41, 40, 92, 46, 40, 92, 119, 43, 40,
            45, 92, 119, 43, 41, 42, 41, 41, 42, 40, 92, 63, 92, 83, 42, 41, 63, 36                                                                                                                 };
    private static final byte[] EMAIL_REGEX        = new byte[]{94, 91, 92, 119, 45, 93, 43, 40, 92, 46, 91, 92, 119, 45, 93, 43, 41, 42, 64, 91, 92, 119, 45, 93, 43, 40, 92, 46, 91, 92, 119, 45,
            93, 43, 41, 43, 36                                                                                                                                                                       };
    private static final byte[] MOBILE_REGEX       = new byte[]{94, 49, 51, 92, 100, 123, 57, 125, 36};
    private static final byte[] PHONE_REGEX        = new byte[]{40, 40, 92, 100, 123, 49, 49, 125, 41, 124, 94, 40, 40, 92, 100, 123, 55, 44, 56, 125, 41, 124, 40, 92, 100, 123, 52, 125, 124,
            92, 100, 123, 51, 125, 41, 45, 40, 92, 100, 123, 55, 44, 56, 125, 41, 124, 40, 92, 100, 123, 52, 125, 124, 92, 100, 123, 51, 125, 41, 45, 40, 92, 100, 123, 55, 44, 56, 125, 41, 45,
            40, 92, 100, 123, 52, 125, 124, 92, 100, 123, 51, 125, 124, 92, 100, 123, 50, 125, 124, 92, 100, 123, 49, 125, 41, 124, 40, 92, 100, 123, 55, 44, 56, 125, 41, 45, 40, 92, 100, 123, 52,
            125, 124, 92, 100, 123, 51, 125, 124, 92, 100, 123, 50, 125, 124, 92, 100, 123, 49, 125, 41, 41, 36, 41                                                                                   };
    private static final byte[] DATETIME_REGEX     = new byte[]{94, 40, 40, 40, 40, 49, 91, 54, 45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 92, 100, 123, 50, 125, 41, 45, 40, 48, 63, 91,
            49, 51, 53, 55, 56, 93, 124, 49, 91, 48, 50, 93, 41, 45, 40, 48, 63, 91, 49, 45, 57, 93, 124, 91, 49, 50, 93, 92, 100, 124, 51, 91, 48, 49, 93, 41, 41, 124, 40, 40, 40, 49, 91, 54,
            45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 92, 100, 123, 50, 125, 41, 45, 40, 48, 63, 91, 49, 51, 52, 53, 54, 55, 56, 57, 93, 124, 49, 91, 48, 49, 50, 93, 41, 45, 40, 48, 63,
            91, 49, 45, 57, 93, 124, 91, 49, 50, 93, 92, 100, 124, 51, 48, 41, 41, 124, 40, 40, 40, 49, 91, 54, 45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 92, 100, 123, 50, 125, 41, 45, 48,
            63, 50, 45, 40, 48, 63, 91, 49, 45, 57, 93, 124, 49, 92, 100, 124, 50, 91, 48, 45, 56, 93, 41, 41, 124, 40, 40, 40, 49, 91, 54, 45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 40,
            48, 91, 52, 56, 93, 124, 91, 50, 52, 54, 56, 93, 91, 48, 52, 56, 93, 124, 91, 49, 51, 53, 55, 57, 93, 91, 50, 54, 93, 41, 124, 40, 40, 49, 54, 124, 91, 50, 52, 54, 56, 93, 91, 48, 52,
            56, 93, 124, 91, 51, 53, 55, 57, 93, 91, 50, 54, 93, 41, 48, 48, 41, 41, 45, 48, 63, 50, 45, 50, 57, 41, 41, 32, 40, 50, 48, 124, 50, 49, 124, 50, 50, 124, 50, 51, 124, 91, 48, 45,
            49, 93, 63, 92, 100, 41, 58, 91, 48, 45, 53, 93, 63, 92, 100, 58, 91, 48, 45, 53, 93, 63, 92, 100, 36                                                                                   };
    private static final byte[] DATE_REGEX         = new byte[]{94, 40, 40, 40, 40, 49, 91, 54, 45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 92, 100, 123, 50, 125, 41, 45, 40, 48, 63, 91,
            49, 51, 53, 55, 56, 93, 124, 49, 91, 48, 50, 93, 41, 45, 40, 48, 63, 91, 49, 45, 57, 93, 124, 91, 49, 50, 93, 92, 100, 124, 51, 91, 48, 49, 93, 41, 41, 124, 40, 40, 40, 49, 91, 54,
            45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 92, 100, 123, 50, 125, 41, 45, 40, 48, 63, 91, 49, 51, 52, 53, 54, 55, 56, 57, 93, 124, 49, 91, 48, 49, 50, 93, 41, 45, 40, 48, 63,
            91, 49, 45, 57, 93, 124, 91, 49, 50, 93, 92, 100, 124, 51, 48, 41, 41, 124, 40, 40, 40, 49, 91, 54, 45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 92, 100, 123, 50, 125, 41, 45, 48,
            63, 50, 45, 40, 48, 63, 91, 49, 45, 57, 93, 124, 49, 92, 100, 124, 50, 91, 48, 45, 56, 93, 41, 41, 124, 40, 40, 40, 49, 91, 54, 45, 57, 93, 124, 91, 50, 45, 57, 93, 92, 100, 41, 40,
            48, 91, 52, 56, 93, 124, 91, 50, 52, 54, 56, 93, 91, 48, 52, 56, 93, 124, 91, 49, 51, 53, 55, 57, 93, 91, 50, 54, 93, 41, 124, 40, 40, 49, 54, 124, 91, 50, 52, 54, 56, 93, 91, 48, 52,
            56, 93, 124, 91, 51, 53, 55, 57, 93, 91, 50, 54, 93, 41, 48, 48, 41, 41, 45, 48, 63, 50, 45, 50, 57, 41, 41, 36                                                                    };
    private static final byte[] INTEGER_REGEX      = new byte[]{94, 45, 63, 92, 100, 43, 36};
    private static final byte[] NUMBER_REGEX       = new byte[]{94, 40, 45, 63, 92, 100, 43, 41, 40, 92, 46, 92, 100, 43, 41, 63, 36};
    /**
     * isNull compares input to both NULL_LIKE texts ignoring case, so those words count as absent
     * input.
     */
    private static final byte[] NULL_LIKE_2        = new byte[]{117, 110, 100, 101, 102, 105, 110, 101, 100};
    private static final byte[] NULL_LIKE_1        = new byte[]{110, 117, 108, 108};
    private static final byte[] EMPTY              = new byte[0];
    /**
     * Treats null, the empty string and either NULL_LIKE text in any letter case as absent. Many
     * methods here therefore return their null or empty default for those literal words, not just
     * for null.
     */
    public static boolean isNull(String s) {
        return ((s == null) || s.equals(new String(EMPTY)) || s.equalsIgnoreCase(new String(NULL_LIKE_1)) || s.equalsIgnoreCase(new String(NULL_LIKE_2)));
    }
    public static boolean isNotNull(String s) {
        return !isNull(s);
    }
    /**
     * Null passes through unchanged instead of throwing.
     */
    public static String trim(String s) {
        if (s == null) {
            return s;
        } else {
            return s.trim();
        }
    }
    /**
     * Null-like input is rejected before the pattern is tried, so matches is never called on null.
     */
    public static boolean isNumber(String s) {
        if (isNull(s)) {
            return false;
        } else {
            if (s.matches(new String(NUMBER_REGEX))) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Same guard as isNumber, then a whole-string match against INTEGER_REGEX.
     */
    public static boolean isInteger(String s) {
        if (isNotNull(s)) {
            return s.matches(new String(INTEGER_REGEX));
        } else {
            return false;
        }
    }
    /**
     * Validators from here to isVariableName share one shape: false for null-like input, otherwise
     * a whole-string match against their own pattern.
     */
    public static boolean isDate(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(DATE_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isDateTime(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(DATETIME_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isPhoneNo(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(PHONE_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isMobilePhoneNo(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(MOBILE_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isEMail(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(EMAIL_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isURL(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(URL_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isIP(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(IP_REGEX));
        } else {
            return false;
        }
    }
    public static boolean isVariableName(String s) {

        if (isNotNull(s)) {
            return s.matches(new String(VARIABLE_REGEX));
        } else {
            return false;
        }
    }
    /**
     * Only ASCII letters are folded. Two letters match when their codes differ by exactly 32, such
     * as 'a' (97) and 'A' (65). Any other pair, non-ASCII letters included, must be identical.
     */
    private static boolean charEqualsIgnoreCase(char char1, char char2) {
        if ((('a' <= char1) && (char1 <= 'z') || (('A' <= char1) && (char1 <= 'Z'))) && (('a' <= char2) && (char2 <= 'z') || (('A' <= char2) && (char2 <= 'Z')))) {
            if (((char1 - char2) == 32) || ((char2 - char1) == 32)) {
                return true;
            }
        }
        if (char1 == char2) {
            return true;
        } else {
            return false;
        }

    }
    /**
     * The -1 start is clamped to 0, so the whole string is searched.
     */
    public static int indexOfIgnoreCase(String str, String searchStr) {
        return indexOfIgnoreCase(str, searchStr, -1);
    }
    /**
     * Tries each start position from fromIndex upward and walks forward comparing characters with
     * charEqualsIgnoreCase. For example, ("xAbc", "ab") fails at 0, then at 1 matches 'A' with 'a'
     * and 'b' with 'b', and returns 1. Null arguments give -1.
     */
    public static int indexOfIgnoreCase(String str, String searchStr, int fromIndex) {
        if (str == null || searchStr == null) {
            return -1;
        }
        fromIndex = fromIndex < 0 ? 0 : fromIndex;
        // An empty search text is found at the start position, capped at the string length, as
        // String.indexOf does.
        if (searchStr.equals(new String(EMPTY))) {
            return (fromIndex >= str.length()) ? str.length() : fromIndex;
        }
        int i = fromIndex;
        int j = 0;
        while (i < str.length()) {
            char char1 = str.charAt(i);
            char char2 = searchStr.charAt(j);
            // compare forward from the current start position until a mismatch or an end is reached
            while (charEqualsIgnoreCase(char1, char2)) {
                // Steps both cursors only while neither is on its last character, so charAt never
                // runs past either string.
                if ((i < (str.length() - 1)) && (j < (searchStr.length() - 1))) {
                    i++;
                    char1 = str.charAt(i);
                    j++;
                    char2 = searchStr.charAt(j);
                } else {
                    // Reaching the last search character means the whole search text matched from
                    // fromIndex. Otherwise str ran out first, and any later start would run out
                    // too, so -1 is final.
                    if (j == searchStr.length() - 1) {
                        return fromIndex;
                    } else {
                        return -1;
                    }
                }
            }
            // After a mismatch the search cursor restarts and the next start position is tried.
            j = 0;
            fromIndex++;
            i = fromIndex;
        }
        return -1;
    }
    /**
     * Passing the length as the start makes the three-argument form clamp it to the last index, so
     * the whole string is searched.
     */
    public static int lastIndexOfIgnoreCase(String str, String searchStr) {
        if (str == null) {
            return -1;
        }
        return lastIndexOfIgnoreCase(str, searchStr, str.length());
    }
    /**
     * Candidate starts move from fromIndex down to 0, and each is compared forward like
     * indexOfIgnoreCase. For example, ("abAB", "ab") fails at 3, matches at 2 and returns 2.
     * Unlike indexOfIgnoreCase, null arguments throw instead of returning -1.
     */
    public static int lastIndexOfIgnoreCase(String str, String searchStr, int fromIndex) {
        if (str == null || searchStr == null) {
            throw new NullPointerException(new String(NULL_MESSAGE));
        }
        if (searchStr.equals(new String(EMPTY))) {
            return (fromIndex >= str.length()) ? str.length() : fromIndex;
        }
        // A start beyond the string is pulled back to the last index. A negative start skips the
        // loop and gives -1.
        fromIndex = (fromIndex >= str.length()) ? str.length() - 1 : fromIndex;
        int i = fromIndex;
        int j = 0;
        while (i >= 0) {
            char char1 = str.charAt(i);
            char char2 = searchStr.charAt(j);
            // candidate start positions move backwards, each candidate is compared forward
            while (charEqualsIgnoreCase(char1, char2)) {
                if ((i < (str.length() - 1)) && (j < (searchStr.length() - 1))) {
                    i++;
                    char1 = str.charAt(i);
                    j++;
                    char2 = searchStr.charAt(j);
                } else {
                    // A partial match that hits the end of str only rules out this start, so break
                    // goes on to the next earlier one.
                    if (j == searchStr.length() - 1) {
                        return fromIndex;
                    } else {
                        break;
                    }
                }
            }
            j = 0;
            fromIndex--;
            i = fromIndex;
        }
        return -1;
    }
    /**
     * Splits str into pairs and returns a map from name to value. For example, ("a=1;;B=2", true,
     * "=", ";") gives {a=1, b=2}. Null-like str gives null, and null-like separators fall back to
     * the defaults. With ignoreCase only names are lowercased; values keep their case.
     */
    public static Map<String, String> getParams(String str, boolean ignoreCase, String specifiedValueSeparator, String specifiedParamSeparator) {
        if (isNull(str)) {
            return null;
        }
        String valueSeparator = isNull(specifiedValueSeparator) ? new String(DEFAULT_VALUE_SEP) : specifiedValueSeparator;
        String paramSeparator = isNull(specifiedParamSeparator) ? new String(DEFAULT_PAIR_SEP) : specifiedParamSeparator;
        Map<String, String> params = new HashMap<String, String>();
        int offset = 0;
        int next = 0;
        // The extra trailing separator ends the last pair, so the loop needs no special case after
        // the final separator.
        str += paramSeparator;
        do {
            next = str.indexOf(paramSeparator, offset);
            if (next >= 0) {
                String param = str.substring(offset, next);
                // Empty pieces, such as the one between two adjacent separators, and pieces equal
                // to a NULL_LIKE text are skipped.
                if (!isNull(param)) {
                    int valuePos = param.indexOf(valueSeparator);
                    // Only the first value separator splits a pair, so later ones stay in the
                    // value. A pair without one gets an empty value.
                    String paramName = valuePos >= 0 ? param.substring(0, valuePos) : param;
                    String paramValue = valuePos >= 0 ? param.substring(valuePos + valueSeparator.length(), param.length()) : new String(EMPTY);
                    // A repeated name keeps the value of its last occurrence, because HashMap.put
                    // replaces it.
                    params.put(ignoreCase ? paramName.toLowerCase() : paramName, paramValue);
                }
            }
            // When next is -1 this offset is never used, because the loop condition ends the loop
            // first.
            offset = next + paramSeparator.length();
        } while (next >= 0);
        return params;
    }
    public static Map<String, String> getParams(String str, boolean ignoreCase, String specifiedValueSeparator) {
        return getParams(str, ignoreCase, specifiedValueSeparator, new String(DEFAULT_PAIR_SEP));
    }
    public static Map<String, String> getParams(String str, boolean ignoreCase) {
        return getParams(str, ignoreCase, new String(DEFAULT_VALUE_SEP));
    }
    public static Map<String, String> getParams(String str) {
        return getParams(str, false);
    }
    /**
     * getParams cannot return null here, because null-like str has already returned false. With
     * ignoreCase the name is lowercased to match the keys getParams builds.
     */
    public static boolean paramExists(String str, String paramName, boolean ignoreCase, String specifiedValueSeparator, String specifiedParamSeparator) {
        if (isNull(str) || isNull(paramName)) {
            return false;
        }

        Map<String, String> params = getParams(str, ignoreCase, specifiedValueSeparator, specifiedParamSeparator);

        return ignoreCase ? params.containsKey(paramName.toLowerCase()) : params.containsKey(paramName);

    }
    public static boolean paramExists(String str, String paramName, boolean ignoreCase, String specifiedValueSeparator) {
        return paramExists(str, paramName, ignoreCase, specifiedValueSeparator, new String(DEFAULT_PAIR_SEP));
    }
    public static boolean paramExists(String str, String paramName, boolean ignoreCase) {
        return paramExists(str, paramName, ignoreCase, new String(DEFAULT_VALUE_SEP));
    }
    public static boolean paramExists(String str, String paramName) {
        return paramExists(str, paramName, false);
    }
    /**
     * Returns the value of paramName, or the empty string when str or the name is null-like or the
     * name is absent. A name written without a value also gives the empty string, so the two cases
     * cannot be told apart.
     */
    public static String getParamValue(String str, String paramName, boolean ignoreCase, String specifiedValueSeparator, String specifiedParamSeparator) {
        if (isNull(str) || isNull(paramName)) {
            return new String(EMPTY);
        }

        Map<String, String> params = getParams(str, ignoreCase, specifiedValueSeparator, specifiedParamSeparator);

        String paramValue = new String(EMPTY);
        if (ignoreCase) {
            // String.valueOf turns any stored value into a non-null String.
            paramValue = params.containsKey(paramName.toLowerCase()) ? String.valueOf(params.get(paramName.toLowerCase())) : paramValue;
        } else {
            paramValue = params.containsKey(paramName) ? String.valueOf(params.get(paramName)) : paramValue;
        }

        return paramValue;
    }
    public static String getParamValue(String str, String paramName, boolean ignoreCase, String specifiedValueSeparator) {
        return getParamValue(str, paramName, ignoreCase, specifiedValueSeparator, new String(DEFAULT_PAIR_SEP));
    }
    public static String getParamValue(String str, String paramName, boolean ignoreCase) {
        return getParamValue(str, paramName, ignoreCase, new String(DEFAULT_VALUE_SEP));
    }
    public static String getParamValue(String str, String paramName) {
        return getParamValue(str, paramName, false);
    }
    /**
     * Replaces the value of an existing pair, turns a bare name into a pair, or appends a new
     * pair. The rest of str keeps its order and spelling. Null-like paramName returns str
     * untouched, and null-like str yields just name, value separator and value.
     */
    public static String setParamValue(String str, String paramName, String paramValue, boolean ignoreCase, String specifiedValueSeparator,
            String specifiedParamSeparator) {
        if (isNull(paramName)) {
            return str;
        }
        String valueSeparator = isNull(specifiedValueSeparator) ? new String(DEFAULT_VALUE_SEP) : specifiedValueSeparator;
        String paramSeparator = isNull(specifiedParamSeparator) ? new String(DEFAULT_PAIR_SEP) : specifiedParamSeparator;
        if (isNull(str)) {
            return paramName + valueSeparator + paramValue;
        }
        int pos = -1;
        // Padding with the pair separator on both ends lets the first and last pairs be found with
        // the same separator+name pattern. A match index in paddedStr is exactly where the name
        // starts in str.
        String paddedStr = paramSeparator + str + paramSeparator;
        // a match position in paddedStr is where the parameter name starts in str
        pos = ignoreCase ? indexOfIgnoreCase(paddedStr, paramSeparator + paramName + valueSeparator) : paddedStr.indexOf(paramSeparator + paramName + valueSeparator);
        if (pos >= 0) {
            // For ("a=1;b=2;c=3", "b", "9", false, "=", ";") the match is at 4. sub1 is "a=1;b=",
            // sub2 starts as "2;c=3" and is cut to ";c=3", giving "a=1;b=9;c=3".
            String sub1 = str.substring(0, pos + paramName.length() + valueSeparator.length());
            String sub2 = str.substring(pos + paramName.length() + valueSeparator.length(), str.length());
            // A pair with no following separator was the last one, so nothing is kept after the
            // new value.
            if (sub2.indexOf(paramSeparator) >= 0) {
                sub2 = sub2.substring(sub2.indexOf(paramSeparator), sub2.length());
            } else {
                sub2 = new String(EMPTY);
            }
            return sub1 + paramValue + sub2;
        } else {
            // No name+value-separator match, so the name is looked for as a bare entry.
            // Case-insensitive matching keeps the existing spelling in the first branch but writes
            // the caller's paramName here.
            pos = ignoreCase ? indexOfIgnoreCase(paddedStr, paramSeparator + paramName + paramSeparator) : paddedStr.indexOf(paramSeparator + paramName + paramSeparator);
            if (pos >= 0) {
                String sub1 = str.substring(0, pos);
                // For ("a;b;c", "b", "9") with ";" and "=", pos is 2, sub1 is "a;" and sub2 is
                // "c", giving "a;b=9;c". When the name is last, sub2 is empty and no separator is
                // added.
                String sub2 = (pos + paramName.length() + paramSeparator.length()) > (str.length()) ? new String(EMPTY) : str.substring(pos + paramName.length()
                        + paramSeparator.length());
                return sub1 + paramName + valueSeparator + paramValue + (sub2.isEmpty() ? sub2 : paramSeparator + sub2);
            } else {
                // The name is absent, so the new pair goes at the end after one pair separator.
                return str + paramSeparator + paramName + valueSeparator + paramValue;
            }
        }

    }
    public static String setParamValue(String str, String paramName, String paramValue, boolean ignoreCase, String specifiedValueSeparator) {
        return setParamValue(str, paramName, paramValue, ignoreCase, specifiedValueSeparator, new String(DEFAULT_PAIR_SEP));
    }
    public static String setParamValue(String str, String paramName, String paramValue, boolean ignoreCase) {
        return setParamValue(str, paramName, paramValue, ignoreCase, new String(DEFAULT_VALUE_SEP));
    }
    public static String setParamValue(String str, String paramName, String paramValue) {
        return setParamValue(str, paramName, paramValue, false);
    }
    /**
     * Removes the first pair, or bare entry, named paramName together with one adjacent pair
     * separator. It uses the same padded search as setParamValue. Null-like str or name returns
     * str unchanged.
     */
    public static String deleteParam(String str, String paramName, boolean ignoreCase, String specifiedValueSeparator, String specifiedParamSeparator) {
        if (isNull(str) || isNull(paramName)) {
            return str;
        }

        String valueSeparator = isNull(specifiedValueSeparator) ? new String(DEFAULT_VALUE_SEP) : specifiedValueSeparator;
        String paramSeparator = isNull(specifiedParamSeparator) ? new String(DEFAULT_PAIR_SEP) : specifiedParamSeparator;

        int pos = -1;

        String subStr1;
        String subStr2;

        String paddedStr = paramSeparator + str + paramSeparator;

        // a match position in paddedStr is where the parameter name starts in str
        pos = ignoreCase ? indexOfIgnoreCase(paddedStr, paramSeparator + paramName + valueSeparator) : paddedStr.indexOf(paramSeparator + paramName + valueSeparator);
        if (pos >= 0) {
            // subStr1 keeps everything before the name, including the separator that ended the
            // previous pair. For "a=1;b=2;c=3" with ";" and "=", deleting b gives "a=1;" plus
            // "c=3", and deleting a gives "" plus "b=2;c=3".
            subStr1 = str.substring(0, pos);
            subStr2 = str.substring(pos + paramName.length() + valueSeparator.length(), str.length());
            // Everything up to and including the next pair separator is dropped. With no separator
            // left the deleted pair was the last one.
            subStr2 = (subStr2.indexOf(paramSeparator) >= 0) ? subStr2.substring((subStr2.indexOf(paramSeparator) + paramSeparator.length()), subStr2.length())
                    : new String(EMPTY);
            if (isNull(subStr2)) {
                // When the last pair is deleted, the separator left on subStr1 is cut off, so
                // deleting c from "a=1;b=2;c=3" gives "a=1;b=2".
                return subStr1.isEmpty() ? subStr1 : subStr1.substring(0, subStr1.length() - paramSeparator.length());
            }

            return subStr1 + subStr2;
        } else {
            pos = ignoreCase ? indexOfIgnoreCase(paddedStr, paramSeparator + paramName + paramSeparator) : paddedStr.indexOf(paramSeparator + paramName + paramSeparator);
            if (pos >= 0) {
                // A bare name that ends str is the last entry, so it is removed together with the
                // separator before it. For "a;b" deleting b gives "a", and a lone "b" gives "".
                if ((pos + paramName.length() + paramSeparator.length()) > (str.length())) {
                    return pos > 0 ? str.substring(0, pos - paramSeparator.length()) : new String(EMPTY);
                }

                // A bare name in the middle, as b in "a;b;c", leaves "a;" plus "c".
                subStr1 = str.substring(0, pos);
                subStr2 = str.substring(pos + paramName.length() + paramSeparator.length(), str.length());
                return subStr1 + subStr2;
            } else {
                return str;
            }

        }

    }
    public static String deleteParam(String str, String paramName, boolean ignoreCase, String specifiedValueSeparator) {
        return deleteParam(str, paramName, ignoreCase, specifiedValueSeparator, new String(DEFAULT_PAIR_SEP));
    }
    public static String deleteParam(String str, String paramName, boolean ignoreCase) {
        return deleteParam(str, paramName, ignoreCase, new String(DEFAULT_VALUE_SEP));
    }
    public static String deleteParam(String str, String paramName) {
        return deleteParam(str, paramName, false);
    }
    /**
     * Deletes the pair at a zero-based position among the pieces split by the pair separator. It
     * reads the name there and then deletes by name, case-sensitively. Because deletion goes by
     * name, the first pair with that name is the one removed.
     */
    public static String deleteParam(String str, int paramPosition, String specifiedValueSeparator, String specifiedParamSeparator) {
        if (isNull(str) || paramPosition < 0) {
            return str;
        }

        String valueSeparator = isNull(specifiedValueSeparator) ? new String(DEFAULT_VALUE_SEP) : specifiedValueSeparator;
        String paramSeparator = isNull(specifiedParamSeparator) ? new String(DEFAULT_PAIR_SEP) : specifiedParamSeparator;

        // A position past the last piece gives the empty string, which reaches the name-based
        // deleteParam as a null-like name, so str comes back unchanged.
        String paramFullName = getSubStr(str, paramSeparator, paramPosition);
        String paramName = null;
        if (paramFullName.indexOf(valueSeparator) >= 0) {
            paramName = getSubStr(paramFullName, valueSeparator, 0);
        } else {
            paramName = paramFullName;
        }
        // The separators as given, possibly null, are passed on, and the callee applies the same
        // defaults.
        return deleteParam(str, paramName, false, specifiedValueSeparator, specifiedParamSeparator);
    }
    public static String deleteParam(String str, int paramPosition, String specifiedValueSeparator) {
        return deleteParam(str, paramPosition, specifiedValueSeparator, null);
    }
    public static String deleteParam(String str, int paramPosition) {
        return deleteParam(str, paramPosition, null);
    }
    /**
     * Returns at most len leading characters. Null-like input gives the empty string. A negative
     * len makes substring throw.
     */
    public static String getLeftString(String str, int len) {
        if (isNull(str)) {
            return new String(EMPTY);
        } else {
            if (str.length() <= len) {
                return str;
            } else {
                return str.substring(0, len);
            }
        }
    }
    /**
     * Returns at most len trailing characters, under the same null-like and negative-len rules as
     * getLeftString.
     */
    public static String getRightString(String str, int len) {
        if (isNull(str)) {
            return new String(EMPTY);
        } else {
            if (str.length() <= len) {
                return str;
            } else {
                return str.substring(str.length() - len, str.length());
            }
        }
    }
    /**
     * Text rejected by isInteger gives defaultValue without parsing. Text that fits the pattern
     * but exceeds int range makes parseInt throw, and the catch turns that into defaultValue as
     * well.
     */
    public static int strToInt(String str, int defaultValue) {
        if (isNull(str)) {
            return defaultValue;
        } else {
            try {
                if (isInteger(str)) {
                    return Integer.parseInt(str);
                } else {
                    return defaultValue;
                }
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }
    public static int strToInt(String str) {
        return strToInt(str, 0);
    }
    /**
     * Only text accepted by isNumber is parsed; anything else gives defaultValue.
     */
    public static float strToFloat(String str, float defaultValue) {
        if (isNumber(str)) {
            return Float.parseFloat(str);
        } else {
            return defaultValue;
        }
    }
    public static float strToFloat(String str) {
        return strToFloat(str, 0);
    }
    /**
     * Text must pass isDate before it is parsed with DATE_PATTERN. A parse failure inside
     * stringToDate still gives null rather than defaultValue.
     */
    public static Date strToDate(String str, Date defaultValue) {
        if (isDate(str)) {
            return stringToDate(str, new String(DATE_PATTERN));
        } else {
            return defaultValue;
        }
    }
    public static Date strToDate(String str) {
        return strToDate(str, null);
    }
    /**
     * Counts matches that do not overlap, moving past each one. For example, ("aaaa", "aa") counts
     * matches at 0 and 2 and returns 2. An empty subStr gives 0 before str is touched.
     */
    public static int getSubStrCount(String str, String subStr, boolean ignoreCase) {
        if (subStr.length() == 0)
            return 0;
        int offset = 0;
        int sum = 0;

        if (ignoreCase) {
            // Null str gives 0 on this branch, because indexOfIgnoreCase returns -1 before
            // str.length() is reached. The case-sensitive branch dereferences str directly.
            while ((indexOfIgnoreCase(str, subStr, offset) >= 0) && (offset < str.length())) {
                offset = indexOfIgnoreCase(str, subStr, offset) + subStr.length();
                sum++;
            }
        } else {
            while ((str.indexOf(subStr, offset) >= 0) && (offset < str.length())) {
                offset = str.indexOf(subStr, offset) + subStr.length();
                sum++;
            }
        }
        return sum;
    }
    public static int getSubStrCount(String str, String subStr) {
        return getSubStrCount(str, subStr, false);
    }
    /**
     * Splits str at each separator and keeps empty pieces, so ("a,,b", ",") gives ["a", "", "b"].
     * Null-like str gives null. With removeDuplicated a piece is skipped when an equal one,
     * compared case-sensitively, is already listed.
     */
    public static List<String> getSubStrs(String str, String separator, boolean ignoreCase, boolean removeDuplicated) {
        if (isNull(str)) {
            return null;
        }

        List<String> subStrList = new ArrayList<String>();

        // A null-like separator cannot split, so the whole string is the only piece.
        if (isNull(separator)) {
            subStrList.add(str);
            return subStrList;
        }

        int offset = 0;
        int next = 0;

        // The appended separator ends the final piece, so "a," yields ["a", ""].
        str += separator;

        do {
            next = ignoreCase ? indexOfIgnoreCase(str, separator, offset) : str.indexOf(separator, offset);
            if (next >= 0) {
                String subStr = str.substring(offset, next);
                if (removeDuplicated) {
                    if (subStrList.indexOf(subStr) == -1) {
                        subStrList.add(subStr);
                    }
                } else {
                    subStrList.add(subStr);
                }
            }
            offset = next + separator.length();
        } while (next >= 0);

        return subStrList;
    }
    public static List<String> getSubStrs(String str, String separator, boolean ignoreCase) {
        return getSubStrs(str, separator, ignoreCase, false);
    }
    public static List<String> getSubStrs(String str, String separator) {
        return getSubStrs(str, separator, false);
    }
    /**
     * Zero-based piece lookup. For example, ("x;y;z", ";", 1) gives "y". A negative or
     * out-of-range position, or null-like str, gives the empty string.
     */
    public static String getSubStr(String str, String separator, int position, boolean ignoreCase) {

        if (isNull(str) || position < 0) {
            return new String(EMPTY);
        }

        List<String> subStrs = getSubStrs(str, separator, ignoreCase);

        return (subStrs.size() > position) ? subStrs.get(position) : new String(EMPTY);

    }
    public static String getSubStr(String str, String separator, int position) {
        return getSubStr(str, separator, position, false);
    }
    /**
     * Returns the text between the first startStr and the next endStr after it. For example,
     * ("[ab]", "[", "]") gives "ab". It gives null when either marker is missing. Null str throws.
     */
    public static String getSubStr(String str, String startStr, String endStr) {
        String result = null;

        int startIndex = str.indexOf(startStr);
        // Searching from just past startStr keeps endStr from matching inside or before it.
        int endIndex = str.indexOf(endStr, startIndex + startStr.length());

        if (startIndex < 0 || endIndex < 0 || endIndex <= startIndex) {
            return result;
        }

        result = str.substring(startIndex + startStr.length(), endIndex);

        return result;
    }
    /**
     * Returns everything after the first startStr, or null when startStr is absent. For example,
     * ("key:val", ":") gives "val".
     */
    public static String getSubStr(String str, String startStr) {
        String result = null;

        int startIndex = str.indexOf(startStr);
        int endIndex = str.length();

        if (startIndex < 0 || endIndex < 0 || endIndex <= startIndex) {
            return result;
        }

        result = str.substring(startIndex + startStr.length(), endIndex);

        return result;
    }
    /**
     * Joins the elements with separator between them, so ["a", "b"] with "," gives "a,b". A null
     * or empty list gives null, and null elements appear as "null".
     */
    public static String concatStr(List<String> list, String separator) {
        if ((list == null) || (list.size() == 0)) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append((i == 0 ? new String(EMPTY) : separator) + list.get(i));
        }
        return sb.toString();
    }
    /**
     * A null date gives null. A new formatter is built on each call, so no SimpleDateFormat
     * instance is shared between threads.
     */
    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(date);
        }
    }
    public static String dateToString(Date date) {
        return dateToString(date, new String(DEFAULT_DATE_PATTERN));
    }
    /**
     * Null-like text gives null. Otherwise the text is parsed with a new formatter for the
     * pattern.
     */
    public static Date stringToDate(String textOfDate, String pattern) {
        if (isNull(textOfDate)) {
            return null;
        } else {
            DateFormat format = new SimpleDateFormat(pattern);

            Date date = null;

            try {
                // DateFormat.parse(String) is lenient by default and may stop before the end of
                // the text. An unparsable string becomes null instead of an exception.
                date = format.parse(textOfDate);
            } catch (ParseException e) {
                date = null;
            }

            return date;
        }
    }
    public static Date stringToDate(String textOfDate) {
        return stringToDate(textOfDate, new String(DEFAULT_DATE_PATTERN));
    }
    /**
     * True whenever stringToDate produces a date, so it follows the lenient parsing rules rather
     * than a strict whole-string check.
     */
    public static boolean isDateFormat(String textOfDate, String pattern) {
        return stringToDate(textOfDate, pattern) == null ? false : true;
    }
    public static boolean isDateFormat(String textOfDate) {
        return isDateFormat(textOfDate, new String(DEFAULT_DATE_PATTERN));
    }
    /**
     * Two nulls are equal only if nullEquals is set, and a null against a non-null is never equal.
     */
    public static boolean equals(String str1, String str2, boolean ignoreCase, boolean trim, boolean nullEquals) {

        if ((str1 == null) && (str2 == null)) {
            return nullEquals;
        } else if ((str1 != null) && (str2 != null)) {
            if (ignoreCase) {
                return str1.equalsIgnoreCase(str2);
            } else {
                return str1.equals(str2);
            }
        } else {
            return false;
        }
    }
    /**
     * Shorter overloads fill nullEquals with false, so two nulls compare unequal unless the full
     * form is used.
     */
    public static boolean equals(String str1, String str2, boolean ignoreCase, boolean trim) {
        return equals(str1, str2, ignoreCase, trim, false);
    }
    public static boolean equals(String str1, String str2, boolean ignoreCase) {
        return equals(str1, str2, ignoreCase, false);
    }
    public static boolean equals(String str1, String str2) {
        return equals(str1, str2, false);
    }
    /**
     * Shortcut for equals with ignoreCase fixed to true.
     */
    public static boolean equalsIgnoreCase(String str1, String str2, boolean trim, boolean nullEquals) {
        return equals(str1, str2, true, trim, nullEquals);
    }
    public static boolean equalsIgnoreCase(String str1, String str2, boolean trim) {
        return equalsIgnoreCase(str1, str2, trim, false);
    }
    public static boolean equalsIgnoreCase(String str1, String str2) {
        return equalsIgnoreCase(str1, str2, false);
    }
    /**
     * Replaces each placeholder for index i with String.valueOf(args.get(i)), going through the
     * list in order. Null-like str or an empty or null list returns str unchanged.
     */
    @SuppressWarnings("unchecked")
    public static String format(String str, List args) {
        if (isNull(str) || args == null || args.size() == 0) {
            return str;
        }

        for (int i = 0; i < args.size(); i++) {
            // quoteReplacement makes '$' and '\' in an argument literal, so replaceAll does not
            // read them as group references.
            str = str.replaceAll(new String(PLACEHOLDER_PREFIX) + i + new String(PLACEHOLDER_SUFFIX), Matcher.quoteReplacement(String.valueOf(args.get(i))));
        }

        return str;
    }
    /**
     * Copies the array into a list and uses the list form. A null or empty array goes to that form
     * with a null list, which returns str unchanged.
     */
    @SuppressWarnings("unchecked")
    public static String format(String str, Object[] args) {
        if (isNull(str) || args == null || args.length <= 0) {
            return format(str, (List) null);
        }

        List list = new ArrayList();

        for (int i = 0; i < args.length; i++) {
            list.add(args[i]);
        }

        return format(str, list);
    }
    /**
     * When ORACLE_MARKER occurs, keeps the piece after its first occurrence, then the piece after
     * the first ORACLE_SEPARATOR inside that piece. Because getSubStr takes piece 1, any text
     * after a second marker or separator is dropped. Null-like input is returned as is.
     */
    public static String parseOracleErrorMessage(String str) {
        if (isNull(str)) {
            return str;
        }

        String oraMsg = str;

        if (oraMsg.indexOf(new String(ORACLE_MARKER)) >= 0) {
            oraMsg = getSubStr(oraMsg, new String(ORACLE_MARKER), 1);
            oraMsg = getSubStr(oraMsg, new String(ORACLE_SEPARATOR), 1);
        }
        return oraMsg;
    }
    /**
     * Prints the sample template, then the same template filled from index 0 with "aaa" to "eee".
     */
    public static void main(String[] args) {
        String targetStr = new String(SAMPLE_TEXT);

        System.out.println(targetStr);

        String targetStrFormated = format(targetStr, new Object[]{"aaa", "bbb", "ccc", "ddd", "eee"});

        System.out.println(targetStrFormated);
    }
}
