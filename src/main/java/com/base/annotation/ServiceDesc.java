/*
 * Runtime-retained annotation holding one free-text description of a service.
 */
package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** What a service does. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceDesc {

	String value();
}
