package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One sample call inside Example: its input and its output. */
@Retention(RetentionPolicy.RUNTIME)
public @interface IO {

	String inPut();

	String outPut();
}
