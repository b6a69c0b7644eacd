package com.base.utils;

public class ThreadUtils {

    public static void doNothing(int million_seconds) {

        try {
            Thread.sleep(million_seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public static long id(){
    	long id = Thread.currentThread().getId();
		return id;
    }
}
