/*
 * Turns numbers into strings of Chinese numeral words built from the local digit arrays and text
 * decoded from the private byte-array constants. digitUppercase formats a double, splits it into
 * integer and fraction digits and writes both parts with place and section units. numToUpper
 * writes an int one digit at a time, and the month and day methods build on it. The cheque
 * variants use their own constants for ten and the tens prefixes. The methods keep no mutable
 * state, so calls may come in any order.
 */
package com.base.utils;

import java.text.DecimalFormat;

public class NumberUtils {

    /**
     * Each byte-array constant becomes text through new String(byte[]), which decodes with the
     * platform's default charset, so the words produced depend on that charset.
     */
    private static final byte[] CHEQUE_OUT_OF_RANGE = {-23, -108, -103, -24, -81, -81};

    private static final byte[] CHEQUE_THIRTIES_PREFIX = {-27, -113, -127, -26, -117, -66};

    private static final byte[] CHEQUE_THIRTY = {-23, -101, -74, -27, -113, -127, -26, -117, -66};

    private static final byte[] CHEQUE_TWENTIES_PREFIX = {-24, -76, -80, -26, -117, -66};

    private static final byte[] CHEQUE_TWENTY = {-23, -101, -74, -24, -76, -80, -26, -117, -66};

    private static final byte[] CHEQUE_TEENS_PREFIX = {-27, -93, -71, -26, -117, -66};

    private static final byte[] CHEQUE_TEN = {-23, -101, -74, -27, -93, -71, -26, -117, -66};

    private static final byte[] ZERO_DIGIT = {48};

    private static final byte[] FRACTION_PREFIX = {48, 46};

    private static final byte[] DECIMAL_POINT_REGEX = {92, 46};

    private static final byte[] REPLACE_TARGET_2 = {47, 94, 48, 43, 47};

    private static final byte[] REPLACE_TARGET_1 = {47, 44, 47, 103};

    private static final byte[] WORD_20 = {-27, -120, -122};

    private static final byte[] WORD_19 = {-24, -89, -110};

    private static final byte[] WORD_18 = {-28, -70, -65};

    private static final byte[] WORD_17 = {-28, -72, -121};

    private static final byte[] WORD_16 = {-28, -69, -97};

    private static final byte[] WORD_15 = {-28, -67, -80};

    private static final byte[] TEN_WORD = {-26, -117, -66};

    private static final byte[] WORD_13 = {-25, -114, -106};

    private static final byte[] WORD_12 = {-26, -115, -116};

    private static final byte[] WORD_11 = {-26, -97, -110};

    private static final byte[] WORD_10 = {-23, -103, -122};

    private static final byte[] WORD_9 = {-28, -68, -115};

    private static final byte[] WORD_8 = {-24, -126, -122};

    private static final byte[] WORD_7 = {-27, -113, -127};

    private static final byte[] WORD_6 = {-24, -76, -80};

    private static final byte[] WORD_5 = {-27, -93, -71};

    private static final byte[] WHOLE_SUFFIX = {-26, -107, -76};

    private static final byte[] INTEGER_SUFFIX = {-27, -123, -125};

    private static final byte[] EMPTY = {};

    private static final byte[] GAP_WORD = {-23, -101, -74};

    private static final byte[] AMOUNT_PATTERN = {35, 48, 46, 35, 35};

    /**
     * Formats n, strips the two REPLACE_TARGET texts and splits at DECIMAL_POINT_REGEX. The
     * integer digits are then written left to right with units from unit, and each fraction digit
     * with fraction[i] for its position.
     */
    public static String digitUppercase(double n) {
        String[] parts = null;
        String integerPart = null;
        String fractionPart = null;
        String result = null;
        String gapWord = new String(GAP_WORD);
        String prefix = new String(EMPTY);
        String integerSuffix = new String(INTEGER_SUFFIX);
        String wholeSuffix = new String(WHOLE_SUFFIX);
        String fraction[] = {
            "角", "分"
        };
        String digit[] = {
                "零", "壹", "贰", "叁", "肆",
                "伍", "陆", "柒", "捌", "玖"
        };
        String unit[][] = {
                {
                        "", "拾", "佰", "仟"
                }, {
                "", "万", "亿", "万"
        }
        };
        // The pattern comes from AMOUNT_PATTERN, so that pattern and n decide how many fraction
        // digits reach the split below.
        DecimalFormat decimalNumber = new DecimalFormat(new String(AMOUNT_PATTERN));
        String inputNumber = decimalNumber.format(n);
        // String.replace matches literal text, not a regular expression. The split below is
        // different: it treats DECIMAL_POINT_REGEX as a regex.
        inputNumber = inputNumber.replace(new String(REPLACE_TARGET_1), new String(EMPTY));
        inputNumber = inputNumber.replace(new String(REPLACE_TARGET_2), new String(EMPTY));

        // When split finds no match the array has one element, and the else branch then sets the
        // fraction part to ZERO_DIGIT.
        parts = inputNumber.split(new String(DECIMAL_POINT_REGEX));
        if (parts.length > 1) {
            integerPart = parts[0];
            fractionPart = parts[1];
            if (fractionPart.length() > 2) {
                // Longer fractions are parsed behind FRACTION_PREFIX, scaled by 100 and rounded
                // with Math.round, and the long replaces the digits, because fraction[] below
                // holds units for only two positions.
                double temp = Double.parseDouble(new String(FRACTION_PREFIX) + fractionPart);
                fractionPart = Long.toString(Math.round(temp * 100));
            }
        } else {
            integerPart = parts[0];
            fractionPart = new String(ZERO_DIGIT);
        }

        result = new String(EMPTY);
        // The integer part is written only when it parses above zero; otherwise result stays empty
        // unless fraction digits add to it.
        if (Double.parseDouble(integerPart) > 0) {
            int zeroSerNum = 0;
            for (int i = 0; i < integerPart.length(); i++) {
                int idx = integerPart.length() - i - 1;
                String sd = integerPart.substring(i, i + 1);
                // idx counts positions from the right; d picks a section word from unit[1], p a
                // place word from unit[0]. For a nine-digit part the first digit has idx 8, so d
                // is 2, p is 0, and unit[1][2] follows it. A part of 17 or more digits gives d of
                // 4 on its first digit, past the end of unit[1], and throws
                // ArrayIndexOutOfBoundsException.
                int d = idx / 4;
                int p = idx % 4;
                if (sd.equals(new String(ZERO_DIGIT))) {
                    zeroSerNum++;
                } else {
                    // A run of digits matching ZERO_DIGIT writes a single digit[0], and only when a
                    // non-matching digit follows it in the integer part. A trailing run writes
                    // nothing.
                    if (zeroSerNum > 0) {
                        result += digit[0];
                    }
                    // The parsed digit indexes digit, and unit[0][p] adds a place word only for p
                    // of 1 to 3, since unit[0][0] is written for p of 0.
                    result += digit[Integer.parseInt(sd)] + unit[0][p];
                    zeroSerNum = 0;
                }
                // a section unit is written unless the whole four-digit section was zeros
                if (p == 0 && zeroSerNum < 4) {
                    result = result + unit[1][d];
                }
            }

            result += integerSuffix;
        }
        // Each fraction position i is paired with fraction[i]; a digit matching ZERO_DIGIT writes
        // gapWord only at the first position and nothing at the second.
        if (Double.parseDouble(fractionPart) > 0) {
            for (int i = 0; i < fractionPart.length(); i++) {
                String sd = fractionPart.substring(i, i + 1);
                if (!sd.equals(new String(ZERO_DIGIT))) {
                    result += digit[Integer.parseInt(sd)] + fraction[i];
                } else if (i == 0) {
                    result += gapWord;
                }
            }

        }

        // When neither part wrote anything, gapWord with integerSuffix is returned, so an amount
        // that writes no words still yields text.
        if (result.equals(new String(EMPTY))) {
            result = gapWord + integerSuffix;
        }
        // wholeSuffix is appended only when fractionPart equals ZERO_DIGIT, as it does when split
        // found no fraction part.
        if (fractionPart == null || fractionPart.equals(new String(ZERO_DIGIT))) {
            result += wholeSuffix;
        }
        result = prefix + result;
        return result;
    }


    /**
     * Each character of the decimal form of num is parsed back to a digit that indexes u, so 305
     * gives u[3], u[0], u[5] in order. A negative num puts '-' first, and Integer.parseInt then
     * throws NumberFormatException.
     */
    public static String numToUpper(int num) {
        String u[] = {
                "零", "壹", "贰", "叁", "肆",
                "伍", "陆", "柒", "捌", "玖"
        };
        char[] str = String.valueOf(num).toCharArray();
        String rstr = new String(EMPTY);
        for (int i = 0; i < str.length; i++) {
            rstr = rstr + u[Integer.parseInt(str[i] + new String(EMPTY))];
        }
        return rstr;
    }

    /**
     * Month 15 takes the last branch: TEN_WORD followed by numToUpper(5). Month 0 goes to
     * numToUpper and gives u[0], and a negative month throws from numToUpper.
     */
    public static String monthToUppder(int month) {
        String temp = new String(EMPTY);
        // Months 11 to 19 write TEN_WORD and then one digit. From 20 up, month - 10 has two digits,
        // so the tail is two characters long.
        if (month < 10) {
            temp = numToUpper(month);
        } else if (month == 10) {
            temp = new String(TEN_WORD);
        } else {
//            先取十位数
            String p1 = new String(TEN_WORD);
//            个位数
            String p2 = numToUpper(month - 10);
            temp = p1 + p2;
        }
        return temp;
    }

    /**
     * Month 12 gives CHEQUE_TEENS_PREFIX followed by numToUpper(2). As in monthToUppder, months
     * from 20 up leave a two-digit tail, and a negative month throws from numToUpper.
     */
    public static String monthToUppderCheque(int month) {
        String temp = new String(EMPTY);
        // Below 10, GAP_WORD goes in front of the digit. From 11 up, CHEQUE_TEENS_PREFIX is the tens part.
        if (month < 10) {
            temp = new String(GAP_WORD) + numToUpper(month);
        } else if (month == 10) {
            temp = new String(CHEQUE_TEN);
        } else {
//            先取十位数
            String p1 = new String(CHEQUE_TEENS_PREFIX);
//            个位数
            String p2 = numToUpper(month - 10);
            temp = p1 + p2;
        }
        return temp;
    }

    public static String dayToUppder(int day) {
        String temp = new String(EMPTY);
        // Below 20, the month rules apply. From 20 up, the first two decimal characters give the
        // tens digit, then TEN_WORD, then the units digit unless it is '0'. For example, 25 gives
        // 贰, TEN_WORD, 伍.
        if (day < 20) {
            return monthToUppder(day);
        } else {
            // Indexes 0 and 1 exist because day is at least 20 here, and any third character is
            // ignored, so 125 writes numToUpper(1), TEN_WORD, numToUpper(2).
            char[] temp1 = String.valueOf(day).toCharArray();
            // A units character of '0' drops the units word, so 30 gives numToUpper(3) followed by
            // TEN_WORD.
            if (temp1[1] == '0') {
                String p1 = numToUpper(Integer.parseInt(temp1[0] + new String(EMPTY)));
                String p2 = new String(TEN_WORD);
                temp = p1 + p2 ;
            } else {
                String p1 = numToUpper(Integer.parseInt(temp1[0] + new String(EMPTY)));
                String p2 = new String(TEN_WORD);
                String p3 = numToUpper(Integer.parseInt(temp1[1] + new String(EMPTY)));
                temp = p1 + p2 + p3;
            }
            return temp;
        }
    }

    /**
     * The branches are tried in order on fixed ranges: day 25 gives CHEQUE_TWENTIES_PREFIX and
     * numToUpper(5), and day 31 gives CHEQUE_THIRTIES_PREFIX and numToUpper(1). A negative day
     * enters the first branch and numToUpper throws NumberFormatException.
     */
    public static String dayToUppderCheque(int day) {
        String temp = new String(EMPTY);
        // Every day from 32 up reaches the last branch and gets CHEQUE_OUT_OF_RANGE. Day 31 is the only
        // day above 30 that is written with digits.
        if (day < 10) {
            temp = new String(GAP_WORD) + numToUpper(day);
        } else if (day == 10) {
            temp = new String(CHEQUE_TEN);
        } else if (day > 10 && day < 20) {
//            先取十位数
            String p1 = new String(CHEQUE_TEENS_PREFIX);
//            个位数
            String p2 = numToUpper(day - 10);
            temp = p1 + p2;
        } else if (day == 20) {
            temp = new String(CHEQUE_TWENTY);
        } else if (day > 20 && day < 30) {
//            先取十位数
            String p1 = new String(CHEQUE_TWENTIES_PREFIX);
//            个位数
            String p2 = numToUpper(day - 20);
            temp = p1 + p2;
        } else if (day == 30) {
            temp = new String(CHEQUE_THIRTY);
        } else if (day > 30 && day < 32) {
//            先取十位数
            String p1 = new String(CHEQUE_THIRTIES_PREFIX);
//            个位数
            String p2 = numToUpper(day - 30);
            temp = p1 + p2;
        } else {
            temp = new String(CHEQUE_OUT_OF_RANGE);
        }
        return temp;
    }

}
