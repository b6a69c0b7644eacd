/*
 * Shared parameter name read by DTClient.validDt and appended by HttpUtils.getData.
 */
package com.base.dt;

public class DTUtils {

    private final static byte[] FLAG_BYTES = {100, 116};

    public static String flag = new String(FLAG_BYTES);

}
