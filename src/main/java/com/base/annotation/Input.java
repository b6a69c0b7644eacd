package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A method's inputs, each as name:type:desc. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Input {

	String[] value();
}
