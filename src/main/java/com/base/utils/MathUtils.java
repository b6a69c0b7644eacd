package com.base.utils;

import java.math.BigDecimal;

/**
 *
 * @description: 提供（相对）精确的除法运算
 */
public class MathUtils {
    // 默认除法运算精度
    private static final int DEF_DIV_SCALE = 2;

    /**
     * 提供精确的加法运算
     */
    public static double add(double v1,double v2){
        // Each operand takes the decimal value that its double prints as, and only the sum is
        // rounded, once, to DEF_DIV_SCALE places with ROUND_HALF_UP. A NaN or infinite input makes
        // BigDecimal.valueOf throw NumberFormatException.
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        BigDecimal bvalue = bd1.add(bd2);
        return bvalue.setScale(DEF_DIV_SCALE,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Works like add above but rounds to scale places. A negative scale rounds to the left of the
     * decimal point.
     */
    public static double add(double v1,double v2, int scale){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        BigDecimal bvalue = bd1.add(bd2);
        return bvalue.setScale(scale,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 提供精确的减法运算
     */
    public static double subtract(double v1,double v2){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        BigDecimal bvalue = bd1.subtract(bd2);
        return bvalue.setScale(DEF_DIV_SCALE,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double subtract(double v1,double v2, int scale){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        BigDecimal bvalue = bd1.subtract(bd2);
        return bvalue.setScale(scale,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 提供精确的乘法运算
     */
    public static double multiply(double v1,double v2){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        BigDecimal bvalue = bd1.multiply(bd2);
        // Halves round away from zero, so multiply(0.5, 0.25) gives 0.125, which becomes 0.13.
        return bvalue.setScale(DEF_DIV_SCALE,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double multiply(double v1,double v2, int scale){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        BigDecimal bvalue = bd1.multiply(bd2);
        return bvalue.setScale(scale,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 提供（相对）精确的除法运算。
     * 当发生除不尽的情况,取四舍五入的方式(ROUND_HALF_UP)同时使用默认精度
     */
    public static double divide(double v1,double v2){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        // A zero v2 makes divide throw ArithmeticException instead of returning infinity. For
        // example, divide(2, 3) gives 0.67.
        return bd1.divide(bd2,DEF_DIV_SCALE,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 提供（相对）精确的除法运算。
     * 当发生除不尽的情况,取四舍五入的方式(ROUND_HALF_UP)
     *
     * @param scale 精度位数，表示小数点后的有效数值位数
     */
    public static double divide(double v1,double v2,int scale){
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        return bd1.divide(bd2,scale,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 判断两个小数大小
     *
     * @param v1 被测试的值1
     * @param v2 被测试的值2
     * @return 0，两个数相等 1，1大于2 -1，1小于2
     */
    public static int compareTo(double v1,double v2) {
        BigDecimal bd1 = BigDecimal.valueOf(v1);
        BigDecimal bd2 = BigDecimal.valueOf(v2);
        // Compares numeric value only and returns -1, 0 or 1. Two inputs are equal only when the
        // doubles are equal.
        return bd1.compareTo(bd2);
    }

    public static void main(String[] args){
        // The quotient is discarded. The only output is the printed comparison, which is -1 here
        // because a is smaller.
        MathUtils.divide(100.12300,20.23,4);
        double a = 1.000001;
        double b = 1.00000100001;
        System.out.println(MathUtils.compareTo(a, b));
    }
}
