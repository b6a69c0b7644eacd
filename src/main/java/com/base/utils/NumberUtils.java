package com.base.utils;

import java.text.DecimalFormat;

public class NumberUtils {

    private static final byte[] CHEQUE_WORD_32 = {-23, -108, -103, -24, -81, -81};

    private static final byte[] CHEQUE_WORD_31 = {-27, -113, -127, -26, -117, -66};

    private static final byte[] WORD_30 = {-23, -101, -74, -27, -113, -127, -26, -117, -66};

    private static final byte[] WORD_29 = {-24, -76, -80, -26, -117, -66};

    private static final byte[] WORD_28 = {-23, -101, -74, -24, -76, -80, -26, -117, -66};

    private static final byte[] WORD_27 = {-27, -93, -71, -26, -117, -66};

    private static final byte[] WORD_26 = {-23, -101, -74, -27, -93, -71, -26, -117, -66};

    private static final byte[] WORD_25 = {48};

    private static final byte[] WORD_24 = {48, 46};

    private static final byte[] WORD_23 = {92, 46};

    private static final byte[] REPLACE_TARGET_2 = {47, 94, 48, 43, 47};

    private static final byte[] REPLACE_TARGET_1 = {47, 44, 47, 103};

    private static final byte[] WORD_20 = {-27, -120, -122};

    private static final byte[] WORD_19 = {-24, -89, -110};

    private static final byte[] WORD_18 = {-28, -70, -65};

    private static final byte[] WORD_17 = {-28, -72, -121};

    private static final byte[] WORD_16 = {-28, -69, -97};

    private static final byte[] WORD_15 = {-28, -67, -80};

    private static final byte[] WORD_14 = {-26, -117, -66};

    private static final byte[] WORD_13 = {-25, -114, -106};

    private static final byte[] WORD_12 = {-26, -115, -116};

    private static final byte[] WORD_11 = {-26, -97, -110};

    private static final byte[] WORD_10 = {-23, -103, -122};

    private static final byte[] WORD_9 = {-28, -68, -115};

    private static final byte[] WORD_8 = {-24, -126, -122};

    private static final byte[] WORD_7 = {-27, -113, -127};

    private static final byte[] WORD_6 = {-24, -76, -80};

    private static final byte[] WORD_5 = {-27, -93, -71};

    private static final byte[] WORD_4 = {-26, -107, -76};

    private static final byte[] WORD_3 = {-27, -123, -125};

    private static final byte[] EMPTY = {};

    private static final byte[] WORD_1 = {-23, -101, -74};

    private static final byte[] WORD_0 = {35, 48, 46, 35, 35};

    /**
     * Writes n as amount words. The integer part goes digit by digit, with place units from
     * unit[0] and section units from unit[1]. At most two fraction digits follow, labelled by
     * fraction. unit[1] has four entries and d is idx / 4, so an integer part longer than 16
     * digits throws ArrayIndexOutOfBoundsException.
     */
    public static String digitUppercase(double n) {
        String[] s1 = null;
        String s2 = null;
        String s3 = null;
        String s4 = null;
        String gapWord = new String(WORD_1);
        String prefix = new String(EMPTY);
        String integerSuffix = new String(WORD_3);
        String wholeSuffix = new String(WORD_4);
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
        DecimalFormat df = new DecimalFormat(new String(WORD_0));
        DecimalFormat decimalNumber = df;
        String inputNumber = decimalNumber.format(n);
        // String.replace matches literal text, not a regular expression. The split below is
        // different: it treats WORD_23 as a regex.
        inputNumber = inputNumber.replace(new String(REPLACE_TARGET_1), new String(EMPTY));
        inputNumber = inputNumber.replace(new String(REPLACE_TARGET_2), new String(EMPTY));

        s1 = inputNumber.split(new String(WORD_23));
        if (s1.length > 1) {
            s2 = s1[0];
            s3 = s1[1];
            // Fraction digits beyond two are removed by Math.round on the value times 100, which
            // rounds halves up.
            if (s3.length() > 2) {
                double temp = Double.parseDouble(new String(WORD_24) + s3);
                s3 = Long.toString(Math.round(temp * 100D));
            }
        } else {
            s2 = s1[0];
            s3 = new String(WORD_25);
        }

        s4 = new String(EMPTY);
        if (Double.parseDouble(s2) > 0.0D) {
            int zeroSerNum = 0;
            for (int i = 0; i < s2.length(); i++) {
                // idx counts positions from the right, so d picks the four-digit section and p the
                // place inside it. For example, the seventh digit from the right has idx 6, d 1
                // and p 2.
                int idx = s2.length() - i - 1;
                String sd = s2.substring(i, i + 1);
                int d = idx / 4;
                int p = idx % 4;
                if (sd.equals(new String(WORD_25))) {
                    zeroSerNum++;
                } else {
                    // A run of digits matching WORD_25 writes a single digit[0], and only when a
                    // non-matching digit follows it in the integer part. A trailing run writes
                    // nothing.
                    if (zeroSerNum > 0) {
                        s4 += digit[0];
                    }
                    s4 = s4 + (new StringBuilder(String.valueOf(digit[Integer.parseInt(sd)]))).append(unit[0][p]).toString();
                    zeroSerNum = 0;
                }
                // a section unit is written unless the whole four-digit section was zeros
                if (p == 0 && zeroSerNum < 4) {
                    s4 = s4 + unit[1][d];
                }
            }

            s4 += integerSuffix;
        }
        if (Double.parseDouble(s3) > 0.0D) {
            for (int i = 0; i < s3.length(); i++) {
                String sd = s3.substring(i, i + 1);
                if (!sd.equals(new String(WORD_25))) {
                    s4 = s4 + (new StringBuilder(String. valueOf(digit[Integer.parseInt(sd)]))).append(fraction[i]).toString();
                } else if (i == 0) {
                    s4 += gapWord;
                }
            }

        }

        // An empty result means neither part was positive, so the text becomes gapWord followed by
        // integerSuffix.
        if (s4.equals(new String(EMPTY))) {
            s4 = gapWord + integerSuffix;
        }
        // wholeSuffix is appended only when s3 equals WORD_25, as it does when split found no
        // fraction part.
        if (s3 == null || s3.equals(new String(WORD_25))) {
            s4 += wholeSuffix;
        }
        s4 = prefix + s4 ;
        return s4;
    }


    public static String numToUpper(int num) {
        String u[] = {
                "零", "壹", "贰", "叁", "肆",
                "伍", "陆", "柒", "捌", "玖"
        };
        // Each decimal character maps to u by its value, so 205 gives 贰零伍. A negative num passes
        // its minus sign to Integer.parseInt, which throws NumberFormatException.
        char[] str = String.valueOf(num).toCharArray();
        String rstr = new String(EMPTY);
        for (int i = 0; i < str.length; i++) {
            rstr = rstr + u[Integer.parseInt(str[i] + new String(EMPTY))];
        }
        return rstr;
    }

    public static String monthToUppder(int month) {
        String temp = new String(EMPTY);
        // Months 11 to 19 write WORD_14 and then one digit. From 20 up, month - 10 has two digits,
        // so the tail is two characters long.
        if (month < 10) {
            temp = numToUpper(month);
        } else if (month == 10) {
            temp = new String(WORD_14);
        } else {
//            先取十位数
            String p1 = new String(WORD_14);
//            个位数
            String p2 = numToUpper(month - 10);
            temp = p1 + p2;
        }
        return temp;
    }

    public static String monthToUppderCheque(int month) {
        String temp = new String(EMPTY);
        // Below 10, WORD_1 goes in front of the digit. From 11 up, WORD_27 is the tens part.
        if (month < 10) {
            temp = new String(WORD_1) + numToUpper(month);
        } else if (month == 10) {
            temp = new String(WORD_26);
        } else {
//            先取十位数
            String p1 = new String(WORD_27);
//            个位数
            String p2 = numToUpper(month - 10);
            temp = p1 + p2;
        }
        return temp;
    }

    public static String dayToUppder(int day) {
        String temp = new String(EMPTY);
        // Below 20, the month rules apply. From 20 up, the first two decimal characters give the
        // tens digit, then WORD_14, then the units digit unless it is '0'. For example, 25 gives
        // 贰, WORD_14, 伍.
        if (day < 20) {
            return monthToUppder(day);
        } else {
            char[] temp1 = String.valueOf(day).toCharArray();
            if (temp1[1] == '0') {
                String p1 = numToUpper(Integer.parseInt(temp1[0] + new String(EMPTY)));
                String p2 = new String(WORD_14);
                temp = p1 + p2 ;
            } else {
                String p1 = numToUpper(Integer.parseInt(temp1[0] + new String(EMPTY)));
                String p2 = new String(WORD_14);
                String p3 = numToUpper(Integer.parseInt(temp1[1] + new String(EMPTY)));
                temp = p1 + p2 + p3;
            }
            return temp;
        }
    }

    public static String dayToUppderCheque(int day) {
        String temp = new String(EMPTY);
        // Every day from 32 up reaches the last branch and gets CHEQUE_WORD_32. Day 31 is the only
        // day above 30 that is written with digits.
        if (day < 10) {
            temp = new String(WORD_1) + numToUpper(day);
        } else if (day == 10) {
            temp = new String(WORD_26);
        } else if (day > 10 && day < 20) {
//            先取十位数
            String p1 = new String(WORD_27);
//            个位数
            String p2 = numToUpper(day - 10);
            temp = p1 + p2;
        } else if (day == 20) {
            temp = new String(WORD_28);
        } else if (day > 20 && day < 30) {
//            先取十位数
            String p1 = new String(WORD_29);
//            个位数
            String p2 = numToUpper(day - 20);
            temp = p1 + p2;
        } else if (day == 30) {
            temp = new String(WORD_30);
        } else if (day > 30 && day < 32) {
//            先取十位数
            String p1 = new String(CHEQUE_WORD_31);
//            个位数
            String p2 = numToUpper(day - 30);
            temp = p1 + p2;
        } else {
            temp = new String(CHEQUE_WORD_32);
        }
        return temp;
    }

}
