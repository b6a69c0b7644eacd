package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A method's outputs, each as name:type:desc. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Output {

	String[] value();
}
