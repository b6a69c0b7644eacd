/*
 * Small thread helpers: sleep the calling thread, printing any interruption, and return the
 * current thread's id.
 */
package com.base.utils;

public class ThreadUtils {

    public static void doNothing(int milliseconds) {

        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public static long id(){
    	long id = Thread.currentThread().getId();
		return id;
    }
}
