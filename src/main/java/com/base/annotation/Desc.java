/*
 * Runtime-retained annotation holding one free-text description of a method.
 */
package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** What a method does. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Desc {

	String value();
}
